/*
 * Drives Podcast32719_PlaylistManager through intents and records its local broadcasts as short
 * strings, the action suffix plus any STATUS extra. A loopback server answers the section's feed
 * URL, but holds the body back until the hold latch opens. The tests cover a load from a missing
 * file, an expand that merges the feed's episodes into the current playlist, and a cancel that
 * arrives while an expand is waiting on the feed.
 */
package ae.mivotro.idreesabkarMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Through Podcast32719_PlaylistManager; the other four managers have the same shape. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the manager's action and broadcast names; replies strip it so they read as
     * "broadcast.X".
     */
    private static final String A = "ae.mivotro.idreesabkarMp3.Podcast32719.PlaylistManager.";
    /**
     * Prefix of the intent extras the manager reads and writes.
     */
    private static final String X = "ae.mivotro.idreesabkarMp3.PlaylistManager.extra.";
    /**
     * Two episodes, each with only a title and an enclosure URL.
     */
    private static final String FEED = "<rss><channel><title>Talks</title>"
            + "<item><title>One</title><enclosure url=\"http://example.com/one.mp3\"/></item>"
            + "<item><title>Two</title><enclosure url=\"http://example.com/two.mp3\"/></item></channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> replies = new ArrayList<>();
    /**
     * Opens once the feed request reaches the server, so a test knows the expand is waiting on the
     * network.
     */
    private final CountDownLatch asked = new CountDownLatch(1);
    /**
     * Keeps the feed response waiting until a test opens it.
     */
    private final CountDownLatch hold = new CountDownLatch(1);
    private Podcast32719_PlaylistManager manager;
    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String reply : new String[] {"PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(A + "broadcast." + reply);
        }
        // The receiver's filter also requires the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                // Each reply is the action after prefix A, plus a space and the STATUS extra when
                // there is one.
                replies.add(intent.getAction().substring(A.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
        manager = Robolectric.setupService(Podcast32719_PlaylistManager.class);

        // Podcast32719's feed on example.com; hold keeps it waiting.
        server = new LoopbackServer().hold("/podcast32719/feed.rss", asked, hold, new byte[0], FEED.getBytes("UTF-8"));
        // Each test starts from a playlist that has only an id and a title and no items.
        Podcast32719_PlaylistManager.setCurrentPlaylist(new Playlist("Podcast32719/podcast_playlist_1", "Podcast 2"));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent expand() {
        // An expand names the section's four resource arrays: files, titles, descriptions and
        // track types.
        return new Intent(A + "action.EXPAND").putExtra(X + "FILES_RES_ID", R.array.Podcast32719_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Podcast32719_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Podcast32719_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Podcast32719_track_types);
    }

    private List<String> replies() {
        // Local broadcasts are delivered on the main looper, so it is drained before the replies
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        return replies;
    }

    @Test
    public void loadingAMissingFileAnswersNotLoaded() {
        manager.onHandleIntent(new Intent(A + "action.LOAD").putExtra(X + "FILENAME", "missing.json"));
        assertEquals(List.of("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND"), replies());
        // The status is stored as well as broadcast.
        assertEquals(PlaylistStatus.NOT_FOUND, Podcast32719_PlaylistManager.readStatus(manager));
    }

    @Test
    public void expandingASectionWithAFeedAnswersExpandedWithTheEpisodes() {
        // A service holding the current playlist shows whether the expanded playlist replaces it.
        AudioService service = Robolectric.setupService(AudioService.class);
        service.setPlaylist(Podcast32719_PlaylistManager.getCurrentPlaylist());
        // The latch opens first, so the feed is answered at once and the expand runs to its end.
        hold.countDown();
        manager.onHandleIntent(expand());
        assertEquals(List.of("broadcast.PLAYLIST_EXPANDED"), replies());
        // The stopped service takes the expanded playlist in place of the one it started from.
        Playlist expanded = Podcast32719_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, service.getPlaylist());
        // The two feed episodes come first and the section's own "Live" track follows them.
        assertEquals(List.of("One", "Two", "Live"),
                List.of(expanded.getItem(0).title, expanded.getItem(1).title, expanded.getItem(2).title));
        // The expanded playlist keeps the id of the playlist it replaced.
        assertEquals("Podcast32719/podcast_playlist_1", expanded.id);
    }

    @Test
    public void cancelStopsARunningExpandAndTheExpandsAfterIt() throws Exception {
        // The expand runs on its own thread because onHandleIntent blocks while the server holds
        // the feed.
        Thread worker = new Thread(() -> manager.onHandleIntent(expand()));
        worker.start();
        // Waiting on asked makes sure the cancel arrives while the expand is waiting on the feed,
        // not before it starts.
        asked.await();
        // The cancel goes through onStartCommand, because onHandleIntent is already busy on the
        // worker thread.
        manager.onStartCommand(new Intent(A + "action.CANCEL"), 0, 1);
        hold.countDown();
        worker.join();
        // A second expand, started after the first has ended, is cancelled too, so both report
        // CANCELLED_EXPANDING.
        manager.onHandleIntent(expand());
        assertEquals(List.of("broadcast.ERROR CANCELLED_EXPANDING", "broadcast.ERROR CANCELLED_EXPANDING"), replies());
        // Neither expand replaced the empty playlist set up in setUp.
        assertNull(Podcast32719_PlaylistManager.getCurrentPlaylist().getItem(0));
    }
}
