package ae.mivotro.idreesabkarMp3;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the app theme and from the style its toolbar_theme attribute names.
 */
public class ThemeHelper {

    /**
     * The resource a theme attribute points to, e.g. the style of R.attr.toolbar_theme; 0 when the
     * theme does not set it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * A theme made of the style styleRes alone.
     */
    public static Resources.Theme obtainTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /**
     * The primary text colour of theme; white when it sets none.
     */
    public static int getTextColor(Resources.Theme theme) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = values.getColor(0, Color.WHITE);
        values.recycle();
        return color;
    }

    /**
     * The accent colour faded by the theme's disabledAlpha, for controls that are switched off.
     */
    public static int getInactiveColor(Resources.Theme theme, int accentColor) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = values.getFloat(0, 1f);
        values.recycle();
        return Color.argb(Math.round(Color.alpha(accentColor) * alpha),
                Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor));
    }

    /**
     * The colour a theme attribute holds, e.g. R.attr.colorPrimary; -1 (white) when unset.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, -1);
        values.recycle();
        return color;
    }
}
