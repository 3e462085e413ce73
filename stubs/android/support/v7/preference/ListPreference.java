package android.support.v7.preference;

/**
 * Stands in for the Android Support Library's ListPreference, whose members this project calls
 * by shrunk names; written from those calls, on the framework's ListPreference.
 */
public class ListPreference extends Preference {

    ListPreference(android.preference.ListPreference preference) {
        super(preference);
    }

    /** getEntry: the label of the stored value. */
    public CharSequence f() {
        return ((android.preference.ListPreference) preference).getEntry();
    }

    /** setSummary. */
    public void a(CharSequence summary) {
        preference.setSummary(summary);
    }
}
