package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;

/**
 * Stands in for the Android Support Library's PreferenceManager; written from this project's
 * calls, done by the framework's preferences.
 */
public class PreferenceManager {
    /** The current screen. */
    public PreferenceScreen preferenceScreen;
    private final PreferenceFragment fragment;

    PreferenceManager(PreferenceFragment fragment) {
        this.fragment = fragment;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Inflates the XML into root (a new screen when root is null) and returns the screen. */
    public PreferenceScreen inflateFromResource(int resId, PreferenceScreen root) {
        fragment.addPreferencesFromResource(resId);
        android.preference.PreferenceScreen screen = fragment.getPreferenceScreen();
        return root != null && root.screen == screen ? root : new PreferenceScreen(screen);
    }
}
