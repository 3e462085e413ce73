package android.support.v7.app;

import android.content.Context;

/**
 * Stands in for the Android Support Library's AlertDialog under its shrunk name, with its Builder
 * as {@code c.a} (and {@code c.a_2}, the same builder as another decompile named it); written from
 * this project's calls. The code is in {@link AlertDialog}.
 */
public class c extends AlertDialog {

    c(Context context) {
        super(context);
    }

    public static class a extends AlertDialog.Builder<a, c> {
        public a(Context context) {
            super(new c(context));
        }
    }

    public static class a_2 extends a {
        public a_2(Context context) {
            super(context);
        }
    }
}
