package android.support.v4.view;

import android.view.View;

/**
 * Stands in for the Android Support Library's ViewCompat; written from this project's calls, done
 * by the framework's View.
 */
public class ViewCompat {

    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
