/*
 * Builds the Audio457268 section's playlist and puts it in a RecyclerView through PlaylistAdapter2
 * with a stub cache. It then checks each row's title, download status and play-state icon. Finally
 * it checks that a tap and a long press hand the row's track index to the listeners, which this
 * test class implements itself.
 */
package ae.mivotro.idreesabkarMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest implements PlaylistAdapter.EpisodeOpenListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Listener calls in arrival order, each as "open n" or "menu n", compared whole at the end.
     */
    private final List<String> calls = new ArrayList<>();

    @Override
    public void onEpisodeOpen(int trackIndex) {
        calls.add("open " + trackIndex);
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int trackIndex) {
        calls.add("menu " + trackIndex);
    }

    @Test
    public void rowsShowTheTracksAndHandTheirPositionToTheListeners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        builder.id = "Audio457268/playlist_0";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        final Playlist playlist = builder.withResources(activity, R.array.Audio457268_track_files, R.array.Audio457268_track_titles,
                R.array.Audio457268_track_descriptions, R.array.Audio457268_track_types).build();
        // Track 1 is made current and paused, so only its row should carry a state icon.
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlayerState.Paused;
        AudioCache cache = new AudioCache() {
            @Override
            public int getPosition(String key) {
                return 0;
            }

            // Only track 1's URL reports DOWNLOADED; every other key reports NONE, so just that
            // row shows "Downloaded".
            @Override
            public CacheItem.CacheStatus getStatus(String key) {
                return key.equals(playlist.getUrl(1)) ? CacheItem.CacheStatus.DOWNLOADED : CacheItem.CacheStatus.NONE;
            }
        };
        RecyclerView recycler = new RecyclerView(activity, null);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter2(activity, this, this, playlist, cache, R.layout.podcast_list_row_podcast32718));
        activity.setContentView(recycler);
        // Running the main looper's pending work lays out the rows before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();

        // The adapter's rows sit in a ListView that is the recycler's first child.
        ListView rows = (ListView) recycler.getChildAt(0);
        assertEquals(3, rows.getChildCount());
        View row = rows.getChildAt(1);
        assertEquals("Recitation 1", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("Downloaded", ((TextView) row.findViewById(R.id.row_status)).getText().toString());
        // A paused current track shows the pause drawable.
        assertEquals(R.drawable.ic_pause, shadowOf(((ImageView) row.findViewById(R.id.row_state)).getDrawable()).getCreatedFromResId());
        // Track 0 is not current, so its state image has no drawable.
        assertNull(((ImageView) rows.getChildAt(0).findViewById(R.id.row_state)).getDrawable());
        // A tap on row 2 should report "open 2" and a long press on row 1 "menu 1", in that order.
        rows.getChildAt(2).performClick();
        row.performLongClick();
        assertEquals(Arrays.asList("open 2", "menu 1"), calls);
    }
}
