/*
 * Runs Podcast32718's list and episode screens as a user would: from the main screen, through
 * AppServices-bound audio and cache services, and against a loopback server whose feed body a test
 * can swap. It covers listing, refreshing and reloading the saved list; the transport buttons, row
 * menus and repeat and shuffle modes; and the episode screen's details, share, seek and rewind. It
 * also covers download-first playback and deleting the file, cache syncs while the list stops, and
 * a download made before the cache file is loaded. Track info and setting a ringtone are covered
 * last.
 */
package ae.mivotro.idreesabkarMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Podcast32718's list and episode screens, opened from the main screen as a user does. */
@RunWith(RobolectricTestRunner.class)
public class Podcast32718Test {

    private static final String SITE = "http://example.com/podcast32718/";
    /**
     * One RSS item per episode name: %s is the title, and %1$s reuses the name in the description
     * and in the enclosure file name.
     */
    private static final String ITEM = "<item><title>%s</title><description>About %1$s</description><author>Host</author>"
            + "<pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate><enclosure url=\"" + SITE + "%1$s.mp3\"/></item>";

    /**
     * Zeroed bytes standing in for an audio body; only their length is checked.
     */
    private static final byte[] AUDIO = new byte[40000];

    private final AppServices services = new AppServices();
    private LoopbackServer server;
    /**
     * Read by the server's handler threads and replaced by tests, hence volatile.
     */
    private volatile String feed = feed("one", "two");
    private ActivityController<Podcast32718> controller;

    private static String feed(String... episodes) {
        StringBuilder items = new StringBuilder();
        for (String episode : episodes) {
            items.append(String.format(ITEM, episode));
        }
        // Items go in the given order inside a channel titled "Talks".
        return "<rss><channel><title>Talks</title>" + items + "</channel></rss>";
    }

    @Before
    public void setUp() throws Exception {
        // The external storage state is set to mounted before anything runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Every request gets whatever the feed field holds at that moment, so a test can change
        // the episodes between loads.
        server = new LoopbackServer().handle("/podcast32718/feed.rss", exchange -> {
            byte[] body = feed.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        for (String track : new String[] {"one", "two", "three", "trailer"}) {
            // Streams are ten minutes long; the trailer lasts 3000 ms, so it ends within a few
            // seconds of fake time.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SITE + track + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(track.equals("trailer") ? 3000 : 600000, 0));
        }
        services.bind(AudioService.class, "audio.action.START").bind(AudioCacheService.class, "AudioCache.action.START");
    }

    @After
    public void tearDown() {
        server.close();
        // Tests turn this static flag on, so it is reset for the tests that follow.
        ReflectionHelpers.setStaticField(Podcast32718_Episode.class, "downloadEnabled", false);
    }

    /** Taps the section on the main screen and waits for the list to show n tracks. */
    private Podcast32718 open(int n) throws Exception {
        // The section is reached the way a user reaches it: the main screen is set up and its
        // first row is tapped.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
        // The list screen is built from the intent the main screen started, so it gets the same
        // extras.
        controller = Robolectric.buildActivity(Podcast32718.class, shadowOf(main).getNextStartedActivity()).setup();
        services.runUntil(() -> rows(controller.get()).getCount() == n);
        return controller.get();
    }

    private static ListView rows(Activity screen) {
        // The track rows are in a ListView that is the recycler's first child.
        return (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static View row(Activity screen, int i) {
        // Pending main-looper work is run first so the rows are laid out before one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return rows(screen).getChildAt(i);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theSectionListsItsEpisodesRefreshesThemAndLoadsTheSavedListNextTime() throws Exception {
        // Two feed episodes plus the section's trailer make three rows.
        Podcast32718 screen = open(3);
        assertEquals("one", text(row(screen, 0), R.id.row_title));
        assertEquals("Trailer", text(row(screen, 2), R.id.row_title));

        // A new episode appears on the server, and the refresh menu item must pick it up.
        feed = feed("one", "two", "three");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        services.runUntil(() -> rows(screen).getCount() == 4);
        // New episodes go ahead of the trailer, which stays last.
        assertEquals("three", text(row(screen, 2), R.id.row_title));

        controller.pause().stop().destroy();
        // The screen is destroyed and the feed cut to one episode; reopening still shows four
        // rows, so the list comes from the saved playlist and not from the feed.
        feed = feed("one");
        Podcast32718 again = open(4);
        assertEquals("three", text(row(again, 2), R.id.row_title));
    }

    /** Long-presses the view and picks the menu entry titled with the string title. */
    private static void pick(View view, int title) {
        view.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The long press shows the row's context menu as an AlertDialog listing its entries.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItemAtPosition(i).toString().equals(view.getContext().getString(title))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // Fails loudly when the menu has no such entry instead of letting the test go on.
        throw new AssertionError("no entry " + view.getContext().getString(title));
    }

    @Test
    public void transportButtonsAndRowMenusDriveThePlayerAndTheListShowsWhatPlays() throws Exception {
        Podcast32718 screen = open(3);
        AudioService player = services.get(AudioService.class);
        screen.findViewById(R.id.play).performClick();
        services.runUntil(() -> player.isPlaying() && player.trackIndex == 0);
        // The current playing row shows the play drawable.
        assertEquals(R.drawable.ic_play, shadowOf(((ImageView) row(screen, 0).findViewById(R.id.row_state)).getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.next).performClick();
        services.runUntil(() -> player.isPlaying() && player.trackIndex == 1);
        screen.findViewById(R.id.prev).performClick();
        services.runUntil(() -> player.isPlaying() && player.trackIndex == 0);
        // Two seconds of fake time pass, so the position at pause is at least 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.findViewById(R.id.pause).performClick();
        services.runUntil(player::isPaused);
        int paused = player.getPosition();
        screen.findViewById(R.id.play).performClick();
        services.runUntil(player::isPlaying);
        // Resuming continues from the paused position rather than from zero.
        assertTrue(paused >= 2000 && player.getPosition() >= paused);
        screen.findViewById(R.id.pause).performClick();
        services.runUntil(player::isPaused);
        screen.findViewById(R.id.stop).performClick();
        services.runUntil(player::isStopped);

        // With single-track repeat, the 3000 ms trailer streamed from its row menu is still the
        // playing track after 4 s.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        pick(row(screen, 2), R.string.audio_context_menu_stream);
        services.runUntil(() -> player.isPlaying() && player.trackIndex == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        services.runUntil(() -> player.isPlaying() && player.trackIndex == 2);
        // The repeat indicator cycles the mode from single to all tracks and shows a toast naming
        // it.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        // The shuffle indicator turns shuffle on, and the menu item turns it back to sequential.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        // Under repeat-all, once the trailer ends, playback wraps from the last track, 2, back to
        // 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        services.runUntil(() -> player.isPlaying() && player.trackIndex == 0);
        Menu menu = shadowOf(screen).getOptionsMenu();
        // The menu is prepared by hand so item visibility reflects the current state before it is
        // checked.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.goto_current_track).isVisible());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // The go-to item opens the playing track's page and passes its index as TRACK_INDEX.
        assertEquals(0, shadowOf(screen).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));

        // The row menu of the playing track also pauses and stops it.
        pick(row(screen, 0), R.string.audio_context_menu_pause);
        services.runUntil(player::isPaused);
        pick(row(screen, 0), R.string.audio_context_menu_stop);
        services.runUntil(player::isStopped);
    }

    /** Taps row i of the list and opens the episode screen that starts. */
    private Podcast32718_Episode openEpisode(Podcast32718 screen, int i) throws Exception {
        row(screen, i).performClick();
        Podcast32718_Episode episode = Robolectric.buildActivity(Podcast32718_Episode.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        // The episode page is ready once its seek bar exists.
        services.runUntil(() -> episode.findViewById(R.id.seekbar) != null);
        return episode;
    }

    @Test
    public void aRowTapOpensItsEpisodeWhosePlayerControlsWork() throws Exception {
        Podcast32718_Episode episode = openEpisode(open(3), 1);
        View page = episode.getWindow().getDecorView();
        assertEquals("two", text(page, R.id.title_text));
        // Row 1 is the second of three tracks.
        assertEquals("2 of 3", text(page, R.id.track_text));
        // The feed's pubDate is shown as a short date.
        assertEquals("Jan 1, 2024", text(page, R.id.date_text));
        assertEquals("About two", text(page, R.id.description_text));
        shadowOf(episode).clickMenuItem(R.id.share);
        // The shared text joins title, author, date and enclosure URL.
        assertEquals("Listening to two (Host, Jan 1, 2024) " + SITE + "two.mp3",
                shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        AudioService player = services.get(AudioService.class);
        page.findViewById(R.id.play).performClick();
        services.runUntil(() -> player.isPlaying() && player.trackIndex == 1);
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        SeekBar seekBar = page.findViewById(R.id.seekbar);
        // Acts as a user drag to 30000 ms, since fromUser is true.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The player lands within 100 ms of the seek target.
        assertEquals(30000, player.getPosition(), 100);
        assertEquals("0:30", text(page, R.id.time_current));
        shadowOf(episode).clickMenuItem(R.id.rewind);
        shadowOf(Looper.getMainLooper()).idle();
        // Rewind goes back to the start of the track.
        assertEquals(0, player.getPosition(), 100);
        page.findViewById(R.id.pause).performClick();
        services.runUntil(player::isPaused);
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        shadowOf(episode).clickMenuItem(R.id.stop);
        services.runUntil(player::isStopped);
    }

    @Test
    public void inDownloadFirstModeOnePlayDownloadsThenPlaysFromTheCacheAndDeleteRemovesTheFile() throws Exception {
        CountDownLatch rest = new CountDownLatch(1);
        // one.mp3 sends its first 40000 bytes, then holds the other 40000 until rest opens, so the
        // download can be seen part-way through.
        server.hold("/podcast32718/one.mp3", new CountDownLatch(1), rest, AUDIO, AUDIO);
        Podcast32718 screen = open(3);
        services.chooseDownloadFirst(screen);

        Podcast32718_Episode episode = openEpisode(screen, 0);
        View page = episode.getWindow().getDecorView();
        AudioCacheService cache = services.get(AudioCacheService.class);
        AudioService player = services.get(AudioService.class);
        // The cached copy is registered with the fake player under its cache path so it can be
        // played from there.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath("one.mp3")), new ShadowMediaPlayer.MediaInfo(600000, 0));
        page.findViewById(R.id.play).performClick();
        ProgressBar progress = page.findViewById(R.id.download_progress);
        services.runUntil(() -> progress.getVisibility() == View.VISIBLE);
        // The bar's maximum is the full length, 80000 bytes, passed through scaleBytes.
        assertTrue(progress.getProgress() > 0 && progress.getMax() == FormatUtil.scaleBytes(2 * AUDIO.length));
        rest.countDown();
        // Once the body completes, playback comes from the cached file.
        services.runUntil(player::isPlayingCached);
        String file = cache.getPath(SITE + "one.mp3");
        // The cached file holds the whole body, head plus tail: 80000 bytes.
        assertEquals(2 * AUDIO.length, new File(file).length());
        // With the app's download entries on, the options menu offers Delete for the downloaded file.
        ReflectionHelpers.setStaticField(Podcast32718_Episode.class, "downloadEnabled", true);
        Menu menu = shadowOf(episode).getOptionsMenu();
        episode.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.delete).isVisible());
        // Back on the list, its cache sync keeps the download while it stops a row left playing.
        cache.setStatus(SITE + "trailer.mp3", CacheItem.CacheStatus.PLAYING);
        // Cycling the list screen through stop and restart runs its cache sync, which stops the
        // trailer left PLAYING but keeps the download.
        controller.pause().stop().restart().resume();
        services.runUntil(() -> cache.getStatus(SITE + "trailer.mp3") == CacheItem.CacheStatus.STOPPED);
        assertTrue(cache.isAvailable(SITE + "one.mp3"));

        // Delete is picked from the long-press menu of the page's buttons view; the wait lasts
        // until the file and its cache entry are both gone.
        pick(page.findViewById(R.id.buttons), R.string.audio_context_menu_delete);
        services.runUntil(() -> !new File(file).exists() && !cache.isAvailable(SITE + "one.mp3"));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCacheSyncUnderWayWhenTheListStopsFinishesOnTheCacheItStartedWith() throws Exception {
        open(3);
        AudioCacheService cache = services.get(AudioCacheService.class);
        // The cache service's private map is read by reflection so the test can hold its lock.
        AudioCacheMap entries = ReflectionHelpers.getField(cache, "cache");
        synchronized (entries) {
            // Two cache loads each start a sync; the first waits on the cache while the screen stops.
            cache.setStatus(SITE + "trailer.mp3", CacheItem.CacheStatus.PLAYING);
            cache.broadcastLoaded("audio_cache.dat");
            cache.broadcastLoaded("audio_cache.dat");
            // The test waits until some thread running CacheSyncTask is blocked on the held lock.
            services.runUntil(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t ->
                    t.getState() == Thread.State.BLOCKED && Arrays.toString(t.getStackTrace()).contains("CacheSyncTask")));
            // The screen stops while that sync is still blocked; once the lock is released, the
            // sync must still stop the trailer in the same cache.
            controller.pause().stop();
        }
        services.runUntil(() -> cache.getStatus(SITE + "trailer.mp3") == CacheItem.CacheStatus.STOPPED);
    }

    @Test
    public void aDownloadMadeBeforeTheCacheIsLoadedStaysListedAndSaved() throws Exception {
        // A cache file saved before the service loads it, holding one.mp3 as PAUSED.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setStatus(SITE + "one.mp3", CacheItem.CacheStatus.PAUSED);
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("audio_cache.dat", 0)) {
            saved.write(out);
        }
        server.serve("/podcast32718/two.mp3", 200, "audio/mpeg", AUDIO);
        AudioCacheService cache = services.get(AudioCacheService.class);
        // two.mp3 is downloaded through the service directly, before any screen opens.
        cache.onStartCommand(new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DOWNLOAD")
                .putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", SITE + "two.mp3"), 0, 1);
        services.runUntil(() -> cache.isAvailable(SITE + "two.mp3"));

        Podcast32718 screen = open(3);
        // Loading the saved file restores one.mp3's PAUSED entry alongside the new download.
        services.runUntil(() -> cache.getStatus(SITE + "one.mp3") == CacheItem.CacheStatus.PAUSED);
        // Row 1 is two.mp3, downloaded earlier, and shows "Downloaded".
        assertEquals("Downloaded", text(row(screen, 1), R.id.row_status));
        controller.pause().stop();
        services.runUntil(() -> {
            try (InputStream in = screen.openFileInput("audio_cache.dat")) {
                return AudioCacheMap.read(in).isDownloaded(SITE + "two.mp3");
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Test
    public void upGoesToTheMainScreen() throws Exception {
        Podcast32718 screen = open(3);
        // The toolbar shows the section's name, as listed on the main screen.
        assertEquals("Podcast 1", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Up both starts the main screen and finishes this one.
        assertTrue(screen.isFinishing());
    }

    /** The long-press menu entry of group for track i, as the screen's context menu adds it. */
    private static MenuItem entry(int group, int i) {
        // The item id is the track index and the group picks the handler, as onContextItemSelected
        // reads them.
        RoboMenuItem item = new RoboMenuItem(i);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void trackInfoShowsTheFileTagsAndSetAsRingtoneSetsTheTone() throws Exception {
        server.serve("/podcast32718/trailer.mp3", 200, "audio/mpeg", AUDIO);
        // Metadata is keyed by the trailer's URL with empty headers, as the retriever is given
        // them.
        DataSource trailer = DataSource.toDataSource(SITE + "trailer.mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(trailer, MediaMetadataRetriever.METADATA_KEY_TITLE, "Trailer tune");
        ShadowMediaMetadataRetriever.addMetadata(trailer, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Idrees");
        Podcast32718 screen = open(3);
        // Group 6 on track 2 opens the info dialog for the trailer.
        screen.onContextItemSelected(entry(6, 2));
        services.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Trailer tune", text(info, R.id.title_text));
        assertEquals("Idrees", text(info, R.id.artist_text));
        // The album line is hidden because the file has no album tag.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        // The description comes from the section's resources, not from the file.
        assertEquals("What the podcast is about.", text(info, R.id.description_text));

        Robolectric.setupContentProvider(TrackInfoTest.MediaStoreProvider.class, "media");
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The app leaves its ringtone entries off; the handler is reached as the menu would reach it.
        ReflectionHelpers.setField(screen, "canSetRingtone", true);
        screen.onContextItemSelected(entry(1, 2));
        // Done once the default ringtone URI is set; the inserted row's DATA file must hold the
        // full 40000-byte body.
        services.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
        assertEquals(AUDIO.length, new File(TrackInfoTest.MediaStoreProvider.added.getAsString(MediaStore.MediaColumns.DATA)).length());
    }
}
