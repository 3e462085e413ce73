package android.support.v4.view;

/**
 * Stands in for the Android Support Library's MenuItemCompat under its shrunk name; written from
 * this project's calls. The code is in {@link MenuItemCompat}.
 */
public class g extends MenuItemCompat {
}
