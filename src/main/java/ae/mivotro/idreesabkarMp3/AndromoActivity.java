package ae.mivotro.idreesabkarMp3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the section and episode screens: it sets the subclass's content view, makes the
 * R.id.toolbar view the action bar with Up to the first parent class, hands the toolbar's colours
 * to the subclass once its views exist, and adds the preferences item to the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private Toolbar toolbar;

    /**
     * Sets the screen's layout; onCreate calls it first, so the subclass's onCreate finds its views.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /**
     * Whether Up is shown, leading to the first class of getParentClassNamesArray().
     */
    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * Called after onCreate with the toolbar's background colour (R.attr.colorPrimary) and the
     * text colour of its theme (R.attr.toolbar_theme); -1 where the app theme sets none.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int swatchTextColor);

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    // The analytics hooks: the names this screen reports under. This build has no analytics service.
    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int textColor = -1;
        int toolbarTheme = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            textColor = ThemeHelper.getTextColor(ThemeHelper.obtainTheme(this, toolbarTheme));
        }
        onToolbarSwatchReady(ThemeHelper.getAttrColor(this, R.attr.colorPrimary), textColor);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
        toolbar.setTitle(titleRes);
    }

    /**
     * Finishes a subclass's onCreateOptionsMenu: adds the preferences item when preferences is set
     * (the subclass opens PodcastPreferences for it).
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean preferences) {
        if (preferences) {
            menu.add(Menu.NONE, R.id.preferences, Menu.NONE, R.string.options_menu_preferences);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up leads to the first parent class, above which the task is cleared.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The ad service calls it when the screen may load its ads late; the stand-in AdLoader shows
     * none and never calls it.
     */
    public void onDelayedAdLoad() {
    }

    public static class NavigationHelper {

        /**
         * Whether activity's Up parent is an activity of this app. Every screen passes its
         * navigation style, "material", the only one the app has.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            Intent parent = new Intent().setClassName(activity, activity.getParentClassNamesArray()[0]);
            return parent.resolveActivity(activity.getPackageManager()) != null;
        }
    }
}
