/*
 * Runs the Podcast32720 section under Robolectric from row 2 of MainActivity and checks its list
 * refresh, player bar, repeat and shuffle, playback errors, episode screen, downloads, track info
 * dialogs and up navigation. The feed is built on each request from the mutable episodes field, so
 * a test can prepend an item and the next refresh returns it. openSection blocks until the
 * comma-joined titles match. askTrackInfo and trackInfo drive the row long-press menu and the info
 * dialog, waiting on the screen's trackInfoDialogShown flag. setUp binds both services and keeps
 * them in fields; tearDown closes the server and clears a static flag, because statics outlive the
 * test instance.
 */
package ae.mivotro.idreesabkarMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Podcast32720Test {

    private static final String SITE = "http://example.com/podcast32720/";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppServices services = new AppServices();
    private final AtomicInteger feedAsked = new AtomicInteger();
    /**
     * Only Second has an author and a pubDate; they appear in its share text as "Host, Jan 1,
     * 2024". The list also shows Welcome and Live after the feed items.
     */
    private String episodes = "<item><title>First</title><enclosure url=\"" + SITE + "first.mp3\"/></item>"
            + "<item><title>Second</title><author>Host</author><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate><enclosure url=\"" + SITE + "second.mp3\"/></item>";
    private LoopbackServer server;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The shared cache is a static of the process: another test's downloads are dropped.
        AudioCacheService.registerCache("audio_cache.dat", null);
        server = new LoopbackServer().handle("/podcast32720/feed.rss", exchange -> {
            feedAsked.incrementAndGet();
            // The body is rebuilt from the current episodes on every request and sent with its
            // exact length, so a change made during a test reaches the next fetch.
            byte[] feed = ("<rss><channel><title>Podcast 3</title>" + episodes + "</channel></rss>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, feed.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(feed);
            }
        }).serve("/podcast32720/first.mp3", 200, "audio/mpeg", new byte[3000]);
        // The live url gets media info only in the repeat test, which sets it to a short 3000 ms
        // duration.
        for (String name : new String[] {"first.mp3", "second.mp3", "welcome.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SITE + name), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        services.bind(AudioService.class, "audio.action.START", "audio.action.PLAY")
                .bind(AudioCacheService.class, "AudioCache.action.START");
        audio = services.get(AudioService.class);
        cache = services.get(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.close();
        // downloadsEnabled is static, so a true left by one test would show the Delete entry in
        // the next.
        ReflectionHelpers.setStaticField(Podcast32720_Episode.class, "downloadsEnabled", false);
    }

    /** MainActivity, then a tap on the section's row; waits for its episodes. */
    private Podcast32720 openSection(String titles) throws Exception {
        // Position and id 2 pick this section's row in MainActivity's list.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 2, 2);
        Podcast32720 list = Robolectric.buildActivity(Podcast32720.class, shadowOf(main).getNextStartedActivity()).setup().get();
        services.runUntil(() -> titles(list).equals(titles));
        return list;
    }

    /**
     * Joins titles with ", "; it stays empty until the adapter is set, so polling before loading
     * is harmless.
     */
    private static String titles(Podcast32720 list) {
        PlaylistAdapter2 rows = (PlaylistAdapter2) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
        String titles = "";
        for (int i = 0; rows != null && i < rows.getItemCount(); i++) {
            titles += (i > 0 ? ", " : "") + rows.getItem(i).title;
        }
        return titles;
    }

    private static ListView rows(Podcast32720 list) {
        return (ListView) ((ViewGroup) list.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theSectionListsItsEpisodesRefreshesAndLoadsTheSavedListNextTime() throws Exception {
        Podcast32720 list = openSection("First, Second, Welcome, Live");
        // The new item is prepended, so the refreshed list is expected to start with New.
        episodes = "<item><title>New</title><enclosure url=\"" + SITE + "new.mp3\"/></item>" + episodes;
        shadowOf(list).clickMenuItem(R.id.refresh);
        services.runUntil(() -> titles(list).equals("New, First, Second, Welcome, Live"));
        assertEquals(2, feedAsked.get());
        // Opening the section again shows the refreshed list with no third fetch, so the list came
        // from storage.
        openSection("New, First, Second, Welcome, Live");
        assertEquals(2, feedAsked.get());
    }

    @Test
    public void theListsPlayerBarDrivesTheService() throws Exception {
        Podcast32720 list = openSection("First, Second, Welcome, Live");
        list.findViewById(R.id.play).performClick();
        services.runUntil(() -> audio.isPlaying() && audio.getCurrentItem().title.equals("First"));
        list.findViewById(R.id.next).performClick();
        services.runUntil(() -> audio.isPlaying() && audio.trackIndex == 1);
        list.findViewById(R.id.prev).performClick();
        services.runUntil(() -> audio.isPlaying() && audio.trackIndex == 0);
        // Advancing the main looper 2 seconds lets the playback position grow, so the paused
        // position is at least 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        list.findViewById(R.id.pause).performClick();
        services.runUntil(() -> audio.isPaused());
        int paused = audio.getPosition();
        list.findViewById(R.id.play).performClick();
        services.runUntil(() -> audio.isPlaying());
        // Resuming continues from the paused position instead of starting over.
        assertTrue(paused >= 2000 && audio.getPosition() >= paused);
        list.findViewById(R.id.stop).performClick();
        services.runUntil(() -> audio.isStopped());
    }

    @Test
    public void theRepeatMenuAndIndicatorReplayTheTrackOrWrapToTheFirst() throws Exception {
        // A 3000 ms duration lets the live stream end inside each 4-second idle below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SITE + "live"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Podcast32720 list = openSection("First, Second, Welcome, Live");
        list.findViewById(R.id.play).performClick();
        // Three Next taps walk from track 0 to track 3, the Live row; next is copied into a final
        // local for the lambda.
        for (int track = 1; track <= 3; track++) {
            list.findViewById(R.id.next).performClick();
            int next = track;
            services.runUntil(() -> audio.isPlaying() && audio.trackIndex == next);
        }
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        // Idles past the end of the 3000 ms stream; with single repeat, track 3 plays again
        // instead of moving on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        services.runUntil(() -> audio.isPlaying() && audio.trackIndex == 3);
        // The indicator moves single repeat to all-tracks repeat and announces it in a toast.
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        // Shuffle is turned on and then off again, so when track 3 ends the next track follows
        // sequential order and all-tracks repeat wraps to track 0.
        list.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        services.runUntil(() -> audio.isPlaying() && audio.trackIndex == 0);
    }

    @Test
    public void aTrackThatCannotBePlayedShowsItsErrorInTheBar() throws Exception {
        // Preparing first.mp3 throws, and the error is expected in the track title of the player
        // bar.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SITE + "first.mp3"), new IOException("HTTP 404"));
        Podcast32720 list = openSection("First, Second, Welcome, Live");
        list.findViewById(R.id.play).performClick();
        services.runUntil(() -> text(list.getWindow().getDecorView(), R.id.track_title).equals("Unable to play First"));
    }

    @Test
    public void aRowOpensItsEpisodeWhichPlaysSeeksStopsRewindsAndDownloadsFirst() throws Exception {
        Podcast32720 list = openSection("First, Second, Welcome, Live");
        // Child 1 is the Second row; its title, share text and track index 1 are checked on the
        // screen it opens.
        rows(list).getChildAt(1).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        Podcast32720_Episode episode = Robolectric.buildActivity(Podcast32720_Episode.class, open).setup().get();
        assertEquals("Second", text(episode.getWindow().getDecorView(), R.id.title_text));
        shadowOf(episode).clickMenuItem(R.id.share);
        assertEquals("Listening to Second (Host, Jan 1, 2024) " + SITE + "second.mp3",
                shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        episode.findViewById(R.id.play).performClick();
        services.runUntil(() -> audio.isPlaying() && audio.trackIndex == 1 && episode.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        services.runUntil(() -> audio.getPosition() >= 30000);
        episode.findViewById(R.id.pause).performClick();
        services.runUntil(() -> audio.isPaused());
        shadowOf(episode).clickMenuItem(R.id.rewind);
        services.runUntil(() -> audio.getPosition() == 0);
        shadowOf(episode).clickMenuItem(R.id.stop);
        services.runUntil(() -> audio.isStopped());

        // Download first: one Play fetches the file into the cache, then plays it from there.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // Reuses the started intent but sets TRACK_INDEX 0, so this screen shows First, the item
        // the server actually serves.
        ActivityController<Podcast32720_Episode> first = Robolectric.buildActivity(Podcast32720_Episode.class,
                new Intent(open).putExtra("TRACK_INDEX", 0)).setup();
        // The local cache path for first.mp3 needs media info before Play, or the cached file
        // cannot be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath("first.mp3")), new ShadowMediaPlayer.MediaInfo(60000, 0));
        first.get().findViewById(R.id.play).performClick();
        services.runUntil(() -> audio.isPlayingCached() && audio.trackIndex == 0);
        // With the app's download entries on, the options menu offers Delete for the downloaded file.
        ReflectionHelpers.setStaticField(Podcast32720_Episode.class, "downloadsEnabled", true);
        Menu menu = shadowOf(first.get()).getOptionsMenu();
        // The options menu was prepared before the flag changed, so it is prepared again to pick
        // the flag up.
        first.get().onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.delete).isVisible());
    }

    @Test
    public void aFailedDownloadShowsTheServersAnswerOnItsEpisodeScreen() throws Exception {
        // Download mode makes Play fetch Second, which the server does not serve, so the 404
        // reaches the status text.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast32720 list = openSection("First, Second, Welcome, Live");
        rows(list).getChildAt(1).performClick();
        Podcast32720_Episode episode = Robolectric.buildActivity(Podcast32720_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        episode.findViewById(R.id.play).performClick();
        services.runUntil(() -> text(episode.getWindow().getDecorView(), R.id.status_text).equals("Error: HTTP 404 Not Found"));
    }

    /** A row's long-press and its context menu's track info entry. */
    private void askTrackInfo(Podcast32720 list, int row) {
        // The long press opens an AlertDialog with a list, and its first entry asks for track
        // info.
        rows(list).getChildAt(row).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
    }

    /** Dialog 2's texts once shown; its OK button closes it. */
    private String trackInfo(Podcast32720 list, int row) throws Exception {
        askTrackInfo(list, row);
        // trackInfoDialogShown is set by the screen once the info dialog is up; the texts are read
        // only after that.
        services.runUntil(() -> list.trackInfoDialogShown);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View info = dialog.getWindow().getDecorView();
        // The four fields are joined with "|", so an empty field appears as two bars in a row.
        String texts = text(info, R.id.title_text) + "|" + text(info, R.id.artist_text) + "|"
                + text(info, R.id.shoutcast_text) + "|" + text(info, R.id.description_text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the flag is cleared and the dialog is hidden, so the next call reads a new
        // dialog and not this one.
        services.runUntil(() -> !list.trackInfoDialogShown && !dialog.isShowing());
        return texts;
    }

    @Test
    public void trackInfoShowsAFilesTagsAStreamsStatusOrSaysNothingCanBeRead() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SITE + "welcome.mp3", new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Idrees");
        AtomicInteger statusAsked = new AtomicInteger();
        server.handle("/7.html", exchange -> {
            // The first request gets 200 and the page; later ones get 404. In the expected text,
            // the fields 12, 40, 100, 30 and 128 become listeners 12 (30 unique), peak 40, most
            // 100 and a bit rate of 128 kbit/s, and Song follows the title.
            byte[] page = "<body>12,1,40,100,30,128,Song</body>".getBytes();
            exchange.sendResponseHeaders(statusAsked.incrementAndGet() == 1 ? 200 : 404, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        Podcast32720 list = openSection("First, Second, Welcome, Live");
        // Welcome is a file: its artist tag shows, the status field is empty, and the description
        // is its url.
        assertEquals("Welcome|Idrees||" + SITE + "welcome.mp3", trackInfo(list, 2));
        String s = System.getProperty("line.separator");
        assertEquals("Live" + s + s + "Song|" + "|The stream is online" + s + "Listeners: 12 (30 unique)" + s + "Peak listeners: 40"
                + s + "Most listeners: 100" + s + "Bit rate: 128 kbit/s|" + SITE + "live", trackInfo(list, 3));
        // The status page is gone: nothing can be read, and then the url is not asked again.
        askTrackInfo(list, 3);
        services.runUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed attempt, the dialog shows Live's own title and url, and no third
        // request is made.
        assertEquals("Live|||" + SITE + "live", trackInfo(list, 3));
        assertEquals(2, statusAsked.get());
    }

    @Test
    public void upGoesToTheMainScreen() throws Exception {
        Podcast32720 list = openSection("First, Second, Welcome, Live");
        shadowOf(list).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }
}
