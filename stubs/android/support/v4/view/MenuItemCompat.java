package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stands in for the Android Support Library's MenuItemCompat (shrunk twin: {@link g}); written
 * from this project's calls, which show and hide the refresh item's progress with the shrunk
 * b(item) and a(item). The nearest framework calls are expanding and collapsing the item's
 * action view.
 */
public class MenuItemCompat {

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
