package android.support.v7.preference;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

/**
 * Stands in for the Android Support Library's PreferenceFragmentCompat, whose members this
 * project calls by shrunk names; written from those calls, done by the framework's
 * PreferenceFragment (its list, its dialogs, default SharedPreferences).
 */
public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {
    /** This fragment's preferences; set in onCreate. */
    protected PreferenceManager a;
    /** Has preferences to bind. */
    protected boolean b;
    /** The view is made, so preferences can be bound now. */
    protected boolean c;
    /** The preferences XML. No library has it: it is this app's. */
    protected final int d_3 = ae.mivotro.idreesabkarMp3.R.xml.podcast_preferences;
    /** Message 1 binds the current preferences to the list. */
    protected final Handler e = new Handler(Looper.getMainLooper(), message -> {
        if (message.what == 1 && getView() != null) {
            getPreferenceScreen().bind((ListView) getView().findViewById(android.R.id.list));
        }
        return true;
    });

    /** Creates the preferences (onCreatePreferences). */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a = new PreferenceManager(this);
        a();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        c = true;
    }

    /** findPreference; null when no preference has the key. */
    public Preference a(String key) {
        return Preference.of(findPreference(key));
    }
}
