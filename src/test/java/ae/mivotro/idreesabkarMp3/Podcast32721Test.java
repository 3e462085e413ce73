/*
 * Runs the podcast section end to end under Robolectric. A loopback server serves an RSS feed
 * built from the item template. The main screen opens the section, and the AudioService and
 * AudioCacheService bound in AppServices handle what the screens send. Each step follows one
 * order: act on a view or menu, wait with runUntil until a condition holds, then assert. setUp
 * builds a new server and service set for each test and clears any loaded playlist. The feed field
 * is shared with the server's handler, so a test can change what the next fetch returns.
 */
package ae.mivotro.idreesabkarMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The Podcast 4 section, opened from the main screen: its list and episode screens. */
@RunWith(RobolectricTestRunner.class)
public class Podcast32721Test {

    /**
     * Base address of both the feed and each episode's enclosure; cache lookups are keyed by it,
     * e.g. HOST + "one.mp3".
     */
    private static final String HOST = "http://example.com/podcast32721/";
    /**
     * Body served for an episode; the tests use only its length, 40000 bytes, so a file sent as
     * two such chunks is 80000 bytes long.
     */
    private static final byte[] AUDIO = new byte[40000];
    /**
     * One RSS item with three slots, filled by feed() with the title, the title again and its
     * lower-case form: "Two" gives the description "Two talk" and the enclosure file two.mp3.
     */
    private static final String ITEM = "<item><title>%s</title><description>%s talk</description>"
            + "<pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate><enclosure url=\"" + HOST + "%s.mp3\"/></item>";

    /**
     * Counts how often the feed was fetched, so a test can tell a list loaded from the network
     * from one loaded from the saved playlist.
     */
    private final AtomicInteger feedRequests = new AtomicInteger();
    /**
     * Volatile because the server's handler reads it on its own thread while tests assign a new
     * feed; it starts with two episodes.
     */
    private volatile String feed = feed("One", "Two");
    private LoopbackServer server;
    private AppServices services;

    /**
     * With no titles the channel simply has no items.
     */
    private static String feed(String... titles) {
        StringBuilder items = new StringBuilder();
        for (String title : titles) {
            items.append(String.format(ITEM, title, title, title.toLowerCase()));
        }
        return "<rss><channel><title>Talks</title>" + items + "</channel></rss>";
    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Drops any playlist an earlier test left loaded, so open() has to load the list again.
        Podcast32721_PlaylistManager.setLoadedPlaylist(null);
        // Every source, remote or downloaded, plays for a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        // Answers each feed request with the current feed as UTF-8, sending the exact byte count
        // as the length, and bumps the request counter first.
        server = new LoopbackServer().handle("/podcast32721/feed.rss", exchange -> {
            feedRequests.incrementAndGet();
            byte[] body = feed.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        services = new AppServices().bind(AudioService.class, "audio.action.START", "audio.action.PLAY")
                .bind(AudioCacheService.class, "AudioCache.action.START");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Taps Podcast 4 on the main screen and opens what it starts, until its list shows rows tracks. */
    private ActivityController<Podcast32721> open(int rows) throws Exception {
        // setup() takes the main screen through create, start and resume before its list is
        // clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 3, 3);
        // Robolectric records the started intent instead of launching it, so the section is built
        // from that intent with whatever extras the main screen put in it.
        ActivityController<Podcast32721> list = Robolectric.buildActivity(Podcast32721.class, shadowOf(main).getNextStartedActivity()).setup();
        // Two feed items plus the Live row make 3 rows for the default feed, so open(3) returns
        // once the feed has loaded.
        services.runUntil(() -> rows(list.get()).size() == rows);
        return list;
    }

    private static ListView rowsView(Podcast32721 list) {
        // The RecyclerView's first child is the ListView that holds the rows; the helpers read
        // only the row views that exist as its children.
        return (ListView) ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static List<String> rows(Podcast32721 list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rowsView(list).getChildCount(); i++) {
            titles.add(((TextView) rowsView(list).getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static Drawable playMark(Podcast32721 list, int row) {
        // A null drawable means the row has no play mark; the tests expect one only on the current
        // track's row.
        return ((ImageView) rowsView(list).getChildAt(row).findViewById(R.id.row_state)).getDrawable();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps the view with this id and lets the services answer. */
    private void tap(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        services.runUntil(() -> true);
    }

    /** Long-presses a row and picks the context menu entry with this title. */
    private void contextMenu(Podcast32721 list, int row, String title) throws Exception {
        rowsView(list).getChildAt(row).performLongClick();
        pick(title);
    }

    /** Picks the entry with this title from the context menu shown. */
    private void pick(String title) throws Exception {
        // Every entry whose toString matches the title is clicked; if none matches, nothing is
        // clicked and the test's later checks fail.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (title.equals(menu.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        services.runUntil(() -> true);
    }

    /** Selects the context menu entry of group (an action) for row, as the list's menu would. */
    private void select(Podcast32721 list, int group, int row) throws Exception {
        // The menu item's id carries the row and its group id the action, and
        // onContextItemSelected gets it directly, with no long press or shown menu.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        list.onContextItemSelected(item);
        services.runUntil(() -> true);
    }

    /** Taps a row of the list and opens the episode screen it starts. */
    private Podcast32721_Episode openEpisode(Podcast32721 list, int row) throws Exception {
        rowsView(list).getChildAt(row).performClick();
        // As in open(), the intent the list started is taken from its shadow and the episode
        // screen is built from it.
        Podcast32721_Episode episode = Robolectric.buildActivity(Podcast32721_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        services.runUntil(() -> true);
        return episode;
    }

    @Test
    public void theSectionListsTheFeedsEpisodesRefreshesAndLoadsTheSavedListNextTime() throws Exception {
        ActivityController<Podcast32721> list = open(3);
        // The feed's two episodes come first and Live is always the last row.
        assertEquals(List.of("One", "Two", "Live"), rows(list.get()));
        assertEquals("Podcast 4", list.get().getTitle().toString());

        // A new feed is served before the refresh, so the refreshed list grows to four rows with
        // Live still last.
        feed = feed("One", "Two", "Three");
        shadowOf(list.get()).clickMenuItem(R.id.refresh);
        services.runUntil(() -> rows(list.get()).size() == 4);
        assertEquals(List.of("One", "Two", "Three", "Live"), rows(list.get()));

        // Destroying the list saves its playlist; the wait holds until the saved status can be
        // read back.
        list.pause().stop().destroy();
        services.runUntil(() -> Podcast32721_PlaylistManager.readStatus(list.get()) == PlaylistStatus.SAVED);
        // The served feed now differs from the saved list. Reopening must still show the four
        // saved rows, and the count of 2 fetches (first load and refresh) shows that the reopen
        // did not fetch the feed.
        feed = feed("Other");
        assertEquals(List.of("One", "Two", "Three", "Live"), rows(open(4).get()));
        assertEquals(2, feedRequests.get());
    }

    @Test
    public void transportButtonsAndContextMenuDriveThePlayerAndTheListFollows() throws Exception {
        Podcast32721 list = open(3).get();
        AudioService player = services.get(AudioService.class);
        // Play with no track chosen starts the first row, One, and puts the play mark on row 0.
        tap(list, R.id.play);
        services.runUntil(player::isPlaying);
        assertEquals("One", player.getCurrentItem().title);
        assertNotNull(playMark(list, 0));
        // next moves trackIndex from 0 to 1 and prev moves it back to 0; each wait also needs the
        // player to be playing again.
        tap(list, R.id.next);
        services.runUntil(() -> player.isPlaying() && player.trackIndex == 1);
        tap(list, R.id.prev);
        services.runUntil(() -> player.isPlaying() && player.trackIndex == 0);
        tap(list, R.id.pause);
        assertTrue(player.isPaused());
        tap(list, R.id.stop);
        assertTrue(player.isStopped());

        // Streaming row 1 moves the play mark from row 0 to row 1.
        contextMenu(list, 1, "Stream");
        services.runUntil(player::isPlaying);
        assertEquals("Two", player.getCurrentItem().title);
        assertNull(playMark(list, 0));
        assertNotNull(playMark(list, 1));
        contextMenu(list, 1, "Pause");
        assertTrue(player.isPaused());
        contextMenu(list, 1, "Stop");
        assertTrue(player.isStopped());

        // With Two current, this menu item starts the episode screen for index 1, passed in the
        // TRACK_INDEX extra.
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast32721_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // Starting from ALL_TRACKS, the first tap on the repeat indicator turns repeat off and
        // reports it in a toast, and the second sets ONE_TRACK.
        tap(list, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        tap(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        tap(list, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        // Repeating the current track, Two starts again at its end.
        contextMenu(list, 1, "Stream");
        // The media info provider makes every track 60000 ms long, so 61 s of idling passes Two's
        // end; with ONE_TRACK repeat it must be playing at index 1 again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(player.isPlaying() && player.trackIndex == 1);
    }

    @Test
    public void aRowOpensItsEpisodeWhichPlaysPausesSeeksRewindsAndStops() throws Exception {
        Podcast32721_Episode episode = openEpisode(open(3).get(), 1);
        // Row 1 is Two, and the track text counts from 1 among the three rows that include Live:
        // "2 of 3".
        assertEquals(List.of("Two", "2 of 3", "Two talk"), List.of(text(episode, R.id.title_text),
                text(episode, R.id.track_text), text(episode, R.id.description_text)));
        // Only the year of the template's pubDate is checked.
        assertTrue(text(episode, R.id.date_text).contains("2024"));

        AudioService player = services.get(AudioService.class);
        tap(episode, R.id.play);
        services.runUntil(player::isPlaying);
        assertEquals("Two", player.getCurrentItem().title);
        assertEquals("Playing", text(episode, R.id.status_text));
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // The listener is called as if the user dragged the bar to 30000 ms, half of the 60000 ms
        // track. After one second of idling the time must read 0:3x and the bar must be at or past
        // 30000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(episode, R.id.time_current).startsWith("0:3") && seekBar.getProgress() >= 30000);
        tap(episode, R.id.pause);
        assertTrue(player.isPaused() && player.getPosition() >= 30000);
        // Rewind must bring the position back to 0 before stop is checked.
        shadowOf(episode).clickMenuItem(R.id.rewind);
        services.runUntil(() -> player.getPosition() == 0);
        shadowOf(episode).clickMenuItem(R.id.stop);
        services.runUntil(player::isStopped);
    }

    @Test
    public void withDownloadFirstPlayDownloadsTheEpisodeThenPlaysItFromTheCacheAndDeleteRemovesIt() throws Exception {
        Podcast32721 list = open(3).get();
        // Sets download-first as the default play mode and waits until the preference reads
        // DOWNLOAD.
        services.chooseDownloadFirst(list);
        services.runUntil(() -> PodcastPreferences.getDefaultPlayMode(list) == PlayMode.DOWNLOAD);
        CountDownLatch rest = new CountDownLatch(1);
        // The rest latch is counted down only after the Downloading state has been seen, so the
        // test can check the progress bar while the download is still open; the finished file
        // holds two AUDIO chunks.
        server.hold("/podcast32721/one.mp3", new CountDownLatch(1), rest, AUDIO, AUDIO);

        Podcast32721_Episode episode = openEpisode(list, 0);
        tap(episode, R.id.play);
        services.runUntil(() -> text(episode, R.id.status_text).startsWith("Downloading"));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.download_progress).getVisibility());
        rest.countDown();
        services.runUntil(() -> "Downloaded".equals(text(episode, R.id.status_text)));
        AudioService player = services.get(AudioService.class);
        // In download mode the first play only downloads, and the player stays stopped; a second
        // play must then play from the cache.
        assertTrue(player.isStopped());
        tap(episode, R.id.play);
        services.runUntil(player::isPlaying);
        assertTrue(player.isPlayingCached());

        File file = new File(services.get(AudioCacheService.class).getPath(HOST + "one.mp3"));
        assertEquals(2 * AUDIO.length, file.length());
        // Long-pressing play offers the delete entry; the wait holds until the cached file is
        // gone, and only then is the status checked.
        episode.findViewById(R.id.play).performLongClick();
        pick("Delete download");
        services.runUntil(() -> !file.exists());
        assertEquals("Deleted", text(episode, R.id.status_text));
    }

    @Test
    public void aCacheSyncStillRunningWhenTheListIsLeftAgainFinishesItsPass() throws Exception {
        ActivityController<Podcast32721> list = open(3);
        List<Runnable> passes = new ArrayList<>();
        // From here on, AsyncTasks are collected instead of run, so the test chooses when and on
        // which thread a pass runs; the finally block puts the default executor back.
        ShadowPausedAsyncTask.overrideExecutor(passes::add);
        try {
            // Back on the list, each service that answers starts a sync pass; the list is left during the first.
            list.pause().stop().restart().start().resume();
            // After the restart the test waits for two queued passes.
            services.runUntil(() -> passes.size() == 2);
            CountDownLatch inPass = new CountDownLatch(1);
            CountDownLatch left = new CountDownLatch(1);
            // Replaces the playlist's items with a list whose get, when called off the main
            // thread, signals inPass and then waits up to five seconds for left. The list can then
            // be paused and stopped while the pass is in the middle of its work.
            Playlist playlist = ReflectionHelpers.getField(list.get(), "playlist");
            playlist.items = new ArrayList<AudioItem>(playlist.items) {
                @Override
                public AudioItem get(int index) {
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        inPass.countDown();
                        try {
                            left.await(5, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            throw new AssertionError(e);
                        }
                    }
                    return super.get(index);
                }
            };
            AtomicReference<Throwable> failure = new AtomicReference<>();
            // Runs the first queued pass on its own thread and records any exception it throws,
            // because an uncaught exception there would not fail the test by itself.
            Thread pass = new Thread(passes.get(0));
            pass.setUncaughtExceptionHandler((thread, e) -> failure.set(e));
            pass.start();
            assertTrue(inPass.await(5, TimeUnit.SECONDS));
            list.pause().stop();
            left.countDown();
            pass.join(5000);
            assertNull(failure.get());
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    @Test
    public void anEpisodeDownloadedWhileAnotherPlaysKeepsItsOwnResumePosition() throws Exception {
        // One is served whole here, with no hold, so its download runs straight through.
        server.serve("/podcast32721/one.mp3", 200, "audio/mpeg", AUDIO);
        Podcast32721 list = open(3).get();
        services.chooseDownloadFirst(list);
        AudioService player = services.get(AudioService.class);
        contextMenu(list, 1, "Stream");
        services.runUntil(player::isPlaying);
        // Two is playing at 30000 ms while One downloads; One's cached resume position must stay
        // 0, not take Two's.
        player.seekTo(30000);

        Podcast32721_Episode episode = openEpisode(list, 0);
        tap(episode, R.id.play);
        services.runUntil(() -> "Downloaded".equals(text(episode, R.id.status_text)));
        assertEquals(0, services.get(AudioCacheService.class).getPosition(HOST + "one.mp3"));
    }

    @Test
    public void upLeadsFromTheListToTheMainScreen() throws Exception {
        Podcast32721 list = open(3).get();
        // The action bar must show the up affordance before Home is pressed.
        assertTrue((list.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(list).clickMenuItem(android.R.id.home);
        // Home must start the main screen and finish the list.
        assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    @Test
    public void trackInfoShowsAStreamsStatusAndAFilesTagsAndATrackBecomesTheNotificationSound() throws Exception {
        // Serves a comma-separated status body for the stream and the One file. The Live info
        // dialog is expected to show Song under its title and the listener counts 12 and 30 in its
        // status text.
        server.serve("/7.html", 200, "text/html", "<body>12,1,40,100,30,128,Song</body>".getBytes())
                .serve("/podcast32721/one.mp3", 200, "audio/mpeg", AUDIO);
        // Gives the One enclosure, keyed by its URL with no headers, an artist tag that the tags
        // dialog must show after the title.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(HOST + "one.mp3", new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Idrees");
        Podcast32721 list = open(3).get();
        // Group 6 on row 2, the Live row, opens its info dialog; the wait holds until that dialog
        // has its status text view.
        select(list, 6, 2);
        services.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Live\n\nSong", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().contains("Listeners: 12 (30 unique)"));
        // Android prepares a shown dialog again at each showDialog, Robolectric only when it creates it.
        list.removeDialog(2);
        // The same group on row 0, One, must show a new dialog, not the earlier info one, before
        // its tags are read.
        select(list, 6, 0);
        services.runUntil(() -> ShadowDialog.getLatestDialog() != info && ShadowDialog.getLatestDialog().isShowing());
        Dialog tags = ShadowDialog.getLatestDialog();
        assertEquals("One Idrees", ((TextView) tags.findViewById(R.id.title_text)).getText() + " "
                + ((TextView) tags.findViewById(R.id.artist_text)).getText());

        // The app leaves setting sounds off; with it on and the permissions given, One becomes the notification sound.
        Robolectric.setupContentProvider(TrackInfoTest.MediaStoreProvider.class, "media");
        shadowOf(list.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                list.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(list.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With notificationAllowed forced on, group 2 on row 0 makes One the notification sound.
        // The inserted file must be as long as the served 40000 bytes.
        ReflectionHelpers.setField(list, "notificationAllowed", true);
        select(list, 2, 0);
        services.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(list, RingtoneManager.TYPE_NOTIFICATION) != null);
        assertEquals(AUDIO.length, new File(TrackInfoTest.MediaStoreProvider.added.getAsString(MediaStore.MediaColumns.DATA)).length());
    }
}
