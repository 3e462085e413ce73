package android.support.v4.app;

import android.app.Activity;

/**
 * Stands in for the Android Support Library's ActivityCompat; written from this project's calls,
 * done by the framework's runtime-permission calls.
 */
public class ActivityCompat {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
