package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stands in for the Android Support Library's MenuItemCompat; written from this project's calls,
 * which show and hide the refresh item's progress by expanding and collapsing its action view,
 * done by the framework's MenuItem.
 */
public class MenuItemCompat {

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
