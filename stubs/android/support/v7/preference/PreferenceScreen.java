package android.support.v7.preference;

/**
 * Stands in for the Android Support Library's PreferenceScreen, whose members this project calls
 * by shrunk names; written from those calls, on the framework's PreferenceScreen.
 */
public class PreferenceScreen {
    final android.preference.PreferenceScreen screen;

    PreferenceScreen(android.preference.PreferenceScreen screen) {
        this.screen = screen;
    }

    /** Detach: the framework's fragment already let go of a replaced screen; nothing to do. */
    public void l() {
    }

    /** findPreference; null when no preference has the key. */
    public Preference c(String key) {
        return Preference.of(screen.findPreference(key));
    }
}
