package android.support.v7.preference;

/**
 * Stands in for the Android Support Library's PreferenceScreen; written from this project's calls,
 * on the framework's PreferenceScreen.
 */
public class PreferenceScreen {
    final android.preference.PreferenceScreen screen;

    PreferenceScreen(android.preference.PreferenceScreen screen) {
        this.screen = screen;
    }

    /** The framework's fragment already let go of a replaced screen; nothing to do. */
    public void onDetached() {
    }

    /** findPreference; null when no preference has the key. */
    public Preference findPreference(String key) {
        return Preference.of(screen.findPreference(key));
    }
}
