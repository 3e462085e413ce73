/*
 * Builds the launcher list from SECTIONS. Each row's title comes from the section's string
 * resource, and a tap starts the activity named after that section.
 */
package ae.mivotro.idreesabkarMp3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's five sections and opens the one tapped.
 */
public class MainActivity extends Activity {

    static final String[] SECTIONS = {"Podcast32718", "Podcast32719", "Podcast32720", "Podcast32721", "Audio457268"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[SECTIONS.length];
        for (int i = 0; i < SECTIONS.length; i++) {
            // A missing "<Section>_activity_title" resource gives id 0, and getString then throws
            // Resources.NotFoundException.
            titles[i] = getString(getResources().getIdentifier(SECTIONS[i] + "_activity_title", "string", getPackageName()));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent().setClassName(this, getPackageName() + "." + SECTIONS[position])));
        setContentView(list);
    }
}
