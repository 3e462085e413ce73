/*
 * Hosts the preferences screen. It places PodcastPreferencesFragment in the layout's content area,
 * sets the toolbar up as an action bar whose up button closes the activity, and tells AdLoader
 * when it stops. The static getDefaultPlayMode reads the DEFAULT_PLAY_MODE value that the fragment
 * edits.
 */
package ae.mivotro.idreesabkarMp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        // The toolbar is optional in the layout. Without it, the settings below apply to whatever
        // action bar the theme provides, if any.
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            this.setSupportActionBar(toolbar);
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.a();
            ab.setDisplayShowCustomEnabled(false);
            ab.b();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up finishes this activity instead of navigating to a parent.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        AdLoader.onActivityStopped(this);
    }

    /**
     * Falls back to STREAM when the preference has never been set. A stored value is turned back
     * into a PlayMode by its constant name.
     */
    static public PlayMode getDefaultPlayMode(Context ctx) {
        PlayMode result = PlayMode.STREAM;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (sharedPreferences != null) {
            result = PlayMode.valueOf(sharedPreferences.getString("DEFAULT_PLAY_MODE",
                    PlayMode.STREAM.name()));
        }

        return result;
    }
}
