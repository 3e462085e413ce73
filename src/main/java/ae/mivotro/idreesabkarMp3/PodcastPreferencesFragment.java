/*
 * Shows the podcast preference screen from XML and keeps each list preference's summary equal to
 * its chosen entry. onCreatePreferences inflates and installs the screen and finds the
 * DEFAULT_PLAY_MODE list. onResume sets that list's summary and starts listening to the default
 * shared preferences, and onPause stops listening, so summaries update live only while the
 * fragment is resumed.
 */
package ae.mivotro.idreesabkarMp3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflation needs the manager that the base class creates during onCreate.
        if (this.preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        // Inflate the preference screen, install it and schedule binding if it changed.
        PreferenceScreen screen = this.preferenceManager.inflateFromResource(R.xml.podcast_preferences, this.preferenceManager.preferenceScreen);
        PreferenceManager manager = this.preferenceManager;
        boolean changed;
        // Only a different screen replaces the current one. The old screen is detached first. A
        // new non-null screen sets havePrefs, and once init is done it posts message 1 to the
        // handler unless one is already queued.
        if (screen != manager.preferenceScreen) {
            if (manager.preferenceScreen != null) {
                manager.preferenceScreen.onDetached();
            }
            manager.preferenceScreen = screen;
            changed = true;
        } else {
            changed = false;
        }
        if (changed && screen != null) {
            havePrefs = true;
            if (initDone && !handler.hasMessages(1)) {
                handler.obtainMessage(1).sendToTarget();
            }
        }

        playModePreference = (ListPreference) this.preferenceManager.preferenceScreen.findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Needs the entry found in onCreatePreferences. Runs on every resume because changes made while paused
        // were not heard.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // The key may belong to no preference on this screen. In that case findPreference gives
        // null and the instanceof test skips it. Only list preferences get their summary updated.
        Preference preference = findPreference(key);

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            listPreference.setSummary(listPreference.getEntry());
        }
    }
}
