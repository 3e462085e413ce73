package android.support.v7.preference;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

/**
 * Stands in for the Android Support Library's PreferenceFragmentCompat; written from this
 * project's calls, done by the framework's PreferenceFragment (its list, its dialogs, default
 * SharedPreferences).
 */
public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {
    /** This fragment's preferences; set in onCreate. */
    protected PreferenceManager preferenceManager;
    /** Has preferences to bind. */
    protected boolean havePrefs;
    /** The view is made, so preferences can be bound now. */
    protected boolean initDone;
    /** Message 1 binds the current preferences to the list. */
    protected final Handler handler = new Handler(Looper.getMainLooper(), message -> {
        if (message.what == 1 && getView() != null) {
            getPreferenceScreen().bind((ListView) getView().findViewById(android.R.id.list));
        }
        return true;
    });

    /** Creates the preferences; this project shows the whole XML, so rootKey is null. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(this);
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initDone = true;
    }

    /** Null when no preference has the key; a String key picks this over the framework's findPreference. */
    public Preference findPreference(String key) {
        return Preference.of(super.findPreference(key));
    }
}
