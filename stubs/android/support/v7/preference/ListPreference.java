package android.support.v7.preference;

/**
 * Stands in for the Android Support Library's ListPreference; written from this project's calls,
 * on the framework's ListPreference.
 */
public class ListPreference extends Preference {

    ListPreference(android.preference.ListPreference preference) {
        super(preference);
    }

    /** The label of the stored value. */
    public CharSequence getEntry() {
        return ((android.preference.ListPreference) preference).getEntry();
    }
}
