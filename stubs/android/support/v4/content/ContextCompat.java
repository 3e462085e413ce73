package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Stands in for the Android Support Library's ContextCompat; written from this project's calls,
 * done by the framework's Context.
 */
public class ContextCompat {

    /** Before API 23 every permission of the manifest is granted at install. */
    public static int checkSelfPermission(Context context, String permission) {
        return Build.VERSION.SDK_INT < 23 ? PackageManager.PERMISSION_GRANTED : context.checkSelfPermission(permission);
    }

    /** Foreground services are started apart from API 26 on. */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
