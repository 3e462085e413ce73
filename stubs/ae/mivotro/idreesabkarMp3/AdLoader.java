package ae.mivotro.idreesabkarMp3;

import android.app.Activity;

/**
 * Stands in for the app's ad service; written from this project's calls. It shows no ads.
 */
public final class AdLoader {

    /** No ad service to tell. */
    public static void onActivityStopped(Activity activity) {
    }
}
