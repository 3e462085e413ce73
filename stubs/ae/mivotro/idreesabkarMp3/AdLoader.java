package ae.mivotro.idreesabkarMp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stands in for the app's ad service; written from this project's calls. It shows no ads, but
 * launch still starts the activity the screen asked for.
 */
public final class AdLoader {

    /** No ad service to tell. */
    public static void onActivityStopped(Activity activity) {
    }

    /** The interstitial would show first; without one the activity starts at once. */
    public static void launch(Activity activity, ActivityLauncher launcher) {
        launcher.launch();
    }

    /** No banner to put into the screen's ad container. */
    public static void loadInto(Activity activity, LinearLayout container) {
    }

    /** No ads to reload when a screen comes back. */
    public static void refresh() {
    }
}
