package android.support.v4.view;

import android.view.View;

/**
 * Stands in for the Android Support Library's ViewCompat under its shrunk name; written from this
 * project's calls: c(view) after new insets is postInvalidateOnAnimation.
 */
public class r {

    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
