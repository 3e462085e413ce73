package ae.mivotro.idreesabkarMp3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app's services for a screen test, as Android would: one instance per service class,
 * bindable once made, and each started intent handed to its instance's onStartCommand.
 */
final class Services {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> running = new HashMap<>();

    /** The instance of a service class, made on first use. */
    <T extends Service> T get(Class<T> type) {
        Service service = running.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            running.put(type.getName(), service);
        }
        return type.cast(service);
    }

    /** A screen that binds the service with this action gets the instance's binder. */
    <T extends Service> T bind(Class<T> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        IBinder binder = get(type).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
        return get(type);
    }

    /** Hands started intents to their services and runs the main looper until done holds. */
    void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, i);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }
}
