package ae.mivotro.idreesabkarMp3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app's services in a test as the system would: one instance of each service class, the
 * intents the app starts handed to it, and bindService answered by the services bound for its intent.
 */
final class AppServices {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();

    /** bindService with one of these actions (after the package name) to type gets its binder. */
    AppServices bind(Class<? extends Service> type, String... actions) {
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app.getPackageName() + "." + action,
                    null, app, type), new ComponentName(app, type), get(type).onBind(null));
        }
        return this;
    }

    <T extends Service> T get(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            services.put(type.getName(), service = Robolectric.buildService(type).create().get());
        }
        return type.cast(service);
    }

    /** Hands the started services their intents and runs the main looper, at least once, until done holds. */
    void runUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500; i++) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, i);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** From a section's menu, opens the settings and picks Download first as the default play mode. */
    void chooseDownloadFirst(Activity section) {
        shadowOf(section).clickMenuItem(R.id.preferences);
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class,
                shadowOf(section).getNextStartedActivity()).setup().get();
        ((ListView) preferences.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
