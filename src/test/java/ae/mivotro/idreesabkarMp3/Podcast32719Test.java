/*
 * Runs the Podcast32719 section under Robolectric the way a user reaches it, by tapping row 1 of
 * MainActivity's list. From there the tests check its episode list, transport buttons, row and
 * episode context menus, episode screen, cache downloads, up navigation, track info and ringtone.
 * Every test starts from setUp: a LoopbackServer answers the feed and one.mp3, ShadowMediaPlayer
 * knows both episode urls, and AppServices binds AudioService and AudioCacheService by action.
 * After each user action the tests wait with services.runUntil, because loading, playback and
 * downloads finish only as those services and background work run. feedRequests counts feed
 * fetches, so a test can tell a network load from a list read back from storage.
 */
package ae.mivotro.idreesabkarMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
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

/** The Podcast32719 section, started from the main screen, with its services run by the test. */
@RunWith(RobolectricTestRunner.class)
public class Podcast32719Test {

    /**
     * FEED has two items whose enclosures are ONE and TWO; only the first carries a description
     * and a pubDate, which the episode test reads back as "First talk" and a date containing 2024.
     */
    private static final String ONE = "http://example.com/podcast32719/one.mp3";
    private static final String TWO = "http://example.com/podcast32719/two.mp3";
    private static final String FEED = "<rss><channel><title>Talks</title><item><title>One</title>"
            + "<description>First talk</description><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"" + ONE + "\"/></item><item><title>Two</title><enclosure url=\"" + TWO + "\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppServices services = new AppServices();
    /**
     * Rises once per request to the feed path, so the refresh test can expect 2 after one explicit
     * refresh and still 2 after the screen is opened again.
     */
    private final AtomicInteger feedRequests = new AtomicInteger();
    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        // Reports external storage as mounted to the code under test for the whole test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the cache under audio_cache.dat, the same name the cache-refresh test puts in
        // its LOADED broadcast.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Each feed request is counted before it is answered; one.mp3 is served as 30000 zero
        // bytes, the size the download progress bar and the ringtone file are checked against.
        server = new LoopbackServer().handle("/podcast32719/feed.rss", exchange -> {
            feedRequests.incrementAndGet();
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(FEED.getBytes("UTF-8"));
            }
        }).serve("/podcast32719/one.mp3", 200, "audio/mpeg", new byte[30000]);
        for (String url : new String[] {ONE, TWO}) {
            // Gives each url a 60000 ms duration with no preparation delay, so playback can start
            // and the 20000 ms seek in the episode test lands inside the track.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // The screens bind AudioService with START or PLAY, AudioCacheService with START.
        services.bind(AudioService.class, "audio.action.START", "audio.action.PLAY")
                .bind(AudioCacheService.class, "AudioCache.action.START");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The main screen, a tap on the section's row, and the screen that tap starts. */
    private ActivityController<Podcast32719> open() {
        // setupActivity takes MainActivity through create, start and resume, so its section list
        // exists and can be clicked.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The section list is found as the first child of the content view, not by an id.
        ListView sections = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // Position 1 and id 1 pick this section's row; the click makes MainActivity start the
        // section, and the next line builds that started activity from the recorded intent.
        sections.performItemClick(null, 1, 1);
        return Robolectric.buildActivity(Podcast32719.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /**
     * Joins the adapter's titles with "/", giving "One/Two/Live" once loaded: the two feed items
     * plus a third row, Live. Before the adapter is set it returns an empty string, so runUntil
     * can poll it safely.
     */
    private static String titles(Podcast32719 list) {
        PlaylistAdapter2 adapter = (PlaylistAdapter2) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.append(i > 0 ? "/" : "").append(adapter.getItem(i).title);
        }
        return titles.toString();
    }

    private Podcast32719 listed() throws Exception {
        Podcast32719 list = open().get();
        services.runUntil(() -> titles(list).equals("One/Two/Live"));
        return list;
    }

    /**
     * The RecyclerView's first child is a ListView whose children exist only for visible rows, so
     * the adapter position is shifted by the first visible position; with first visible 0,
     * position 1 is child 1.
     */
    private static View row(Podcast32719 list, int position) {
        ListView rows = (ListView) ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(0);
        return rows.getChildAt(position - rows.getFirstVisiblePosition());
    }

    /** The item of group in the context menu of view (a row's long-press menu, or the episode's). */
    private static MenuItem menuItem(View view, int group) {
        // A real ContextMenuBuilder is filled by the view's own context-menu listener. Items match
        // by group id or by item id, so the codes 14, 16, 17 and 19 work whichever way the menu
        // uses them; a code with no item fails the test with an AssertionError naming it.
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group || menu.getItem(i).getItemId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + group);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theSectionListsItsEpisodesRefreshesAndLoadsTheSavedListNextTime() throws Exception {
        ActivityController<Podcast32719> controller = open();
        Podcast32719 list = controller.get();
        services.runUntil(() -> titles(list).equals("One/Two/Live"));
        assertEquals("Podcast 2", list.getTitle().toString());
        // Refresh fetches the feed a second time; the wait also requires the saved status, so the
        // screen is torn down only after the list has been stored.
        assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
        services.runUntil(() -> feedRequests.get() == 2
                && Podcast32719_PlaylistManager.readStatus(list) == PlaylistStatus.SAVED);
        // Destroys the first screen completely, so the reopened one has to rebuild its list on its
        // own.
        controller.pause().stop().destroy();
        Podcast32719 again = open().get();
        services.runUntil(() -> titles(again).equals("One/Two/Live"));
        // Still 2: the reopened screen listed all three rows without asking the feed again.
        assertEquals(2, feedRequests.get());
    }

    @Test
    public void transportButtonsAndTheRowMenuDriveThePlayerAndTheListShowsThePlayingRow() throws Exception {
        Podcast32719 list = listed();
        AudioService audio = services.get(AudioService.class);
        list.findViewById(R.id.play).performClick();
        services.runUntil(() -> audio.isPlaying() && audio.trackIndex == 0);
        // Row 0 shows ic_play while track 0 plays, the sign that the list marks the playing row.
        assertEquals(R.drawable.ic_play, shadowOf(((ImageView) row(list, 0).findViewById(R.id.row_state)).getDrawable())
                .getCreatedFromResId());
        list.findViewById(R.id.pause).performClick();
        services.runUntil(audio::isPaused);
        list.findViewById(R.id.next).performClick();
        services.runUntil(() -> audio.isPlaying() && audio.trackIndex == 1);
        list.findViewById(R.id.prev).performClick();
        services.runUntil(() -> audio.isPlaying() && audio.trackIndex == 0);
        list.findViewById(R.id.stop).performClick();
        services.runUntil(audio::isStopped);

        // On row 1, code 14 plays track 1, code 16 pauses it and code 17 stops it, as the waits
        // that follow each call check.
        list.onContextItemSelected(menuItem(row(list, 1), 14));
        services.runUntil(() -> audio.isPlaying() && audio.trackIndex == 1);
        list.onContextItemSelected(menuItem(row(list, 1), 16));
        services.runUntil(audio::isPaused);
        // While track 1 is paused, the current-track entry opens the episode screen with
        // TRACK_INDEX 1.
        assertTrue(shadowOf(list).clickMenuItem(R.id.goto_current_track));
        Intent current = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast32719_Episode.class.getName(), current.getComponent().getClassName());
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));
        list.onContextItemSelected(menuItem(row(list, 1), 17));
        services.runUntil(audio::isStopped);

        // Starting from all-tracks repeat, each indicator tap moves one step: ALL_TRACKS, then
        // OFF, then ONE_TRACK.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        // The shuffle indicator toggles SHUFFLE and SEQUENTIAL and toasts when shuffle turns on;
        // the menu entries then set each mode directly.
        list.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(list.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        list.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void aCacheRefreshStillRunningWhenTheScreenStopsEndsWithoutACrash() throws Exception {
        ActivityController<Podcast32719> controller = open();
        Podcast32719 list = controller.get();
        // Waiting for the first cacheRefreshTask to finish ensures the field read later holds a
        // task started by the broadcasts below.
        services.runUntil(() -> titles(list).equals("One/Two/Live") && ReflectionHelpers.<AsyncTask<?, ?, ?>>getField(list,
                "cacheRefreshTask").getStatus() == AsyncTask.Status.FINISHED);
        Intent loaded = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.LOADED")
                .putExtra("ae.mivotro.idreesabkarMp3.extra.FILENAME", "audio_cache.dat");
        AsyncTask<?, ?, ?> earlier;
        // The test holds the cache map, so the earlier refresh waits in its loop until the screen has stopped.
        Object cacheMap = ReflectionHelpers.getField(services.get(AudioCacheService.class), "cache");
        // The lock is held across both broadcasts and the stop, so the earlier task cannot finish
        // before the screen has stopped.
        synchronized (cacheMap) {
            LocalBroadcastManager.getInstance(list).sendBroadcast(loaded);
            shadowOf(Looper.getMainLooper()).idle();
            earlier = ReflectionHelpers.getField(list, "cacheRefreshTask");
            // A second LOADED broadcast replaces the task in cacheRefreshTask while the earlier
            // one is still waiting for the lock.
            LocalBroadcastManager.getInstance(list).sendBroadcast(loaded);
            shadowOf(Looper.getMainLooper()).idle();
            // Polls every thread's stack for a BLOCKED thread inside CacheRefreshTask, proof that
            // a refresh is actually waiting on the held map before the screen stops.
            services.runUntil(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().getState()
                    == Thread.State.BLOCKED && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().endsWith("CacheRefreshTask"))));
            // The screen pauses and stops while the refresh is blocked; leaving the synchronized
            // block then lets it run on.
            controller.pause().stop();
        }
        try {
            // A normal result or a cancellation passes; a timeout after 10 seconds or an exception
            // from the task fails the test.
            earlier.get(10, TimeUnit.SECONDS);
        } catch (CancellationException cancelled) {
            // Cancelled by the later refresh, it ends as well.
        }
    }

    /** A tap on the list's first row and the episode screen it opens. */
    private Podcast32719_Episode episode(Podcast32719 list) throws Exception {
        // The click on row 0 makes the list start the episode screen, which is built from that
        // started intent.
        row(list, 0).performClick();
        Podcast32719_Episode episode = Robolectric.buildActivity(Podcast32719_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // The status text is empty until the screen has been filled, so an episode screen is
        // returned only after it has loaded.
        services.runUntil(() -> text(episode, R.id.status_text).length() > 0);
        return episode;
    }

    @Test
    public void aRowOpensItsEpisodeWhosePlayerWorks() throws Exception {
        Podcast32719_Episode episode = episode(listed());
        // Track text counts from 1 over all three rows, so the first episode reads "1 of 3".
        assertEquals("One / 1 of 3 / First talk", text(episode, R.id.title_text) + " / " + text(episode, R.id.track_text)
                + " / " + text(episode, R.id.description_text));
        assertTrue(text(episode, R.id.date_text).contains("2024"));
        AudioService audio = services.get(AudioService.class);
        episode.findViewById(R.id.play).performClick();
        services.runUntil(() -> audio.isPlaying() && episode.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        SeekBar bar = episode.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 20000 ms (fromUser true), which should seek the
        // service.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
        services.runUntil(() -> audio.getPosition() >= 20000);
        episode.findViewById(R.id.pause).performClick();
        services.runUntil(audio::isPaused);
        shadowOf(episode).clickMenuItem(R.id.rewind);
        services.runUntil(() -> audio.getPosition() == 0);
        shadowOf(episode).clickMenuItem(R.id.stop);
        services.runUntil(audio::isStopped);
    }

    @Test
    public void downloadFirstPlaysFromTheCacheAndDeleteRemovesTheFile() throws Exception {
        Podcast32719 list = listed();
        // Sets download-first before the episode screen opens, so its Play button downloads
        // instead of streaming.
        services.chooseDownloadFirst(list);
        Podcast32719_Episode episode = episode(list);

        AudioCacheService cache = services.get(AudioCacheService.class);
        List<String> status = new ArrayList<>();
        ((TextView) episode.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { status.add(s.toString()); }
        });
        episode.findViewById(R.id.play).performClick();
        services.runUntil(() -> cache.isAvailable(ONE) && status.contains("Downloaded"));
        assertTrue(status.toString(), status.stream().anyMatch(s -> s.matches("Downloading .+ of .+")));
        // The bar's maximum is the served size scaled by FormatUtil.scaleBytes, showing that the
        // download read the length of the 30000-byte response.
        assertEquals(FormatUtil.scaleBytes(30000), ((ProgressBar) episode.findViewById(R.id.download_progress)).getMax());

        File file = new File(cache.getPath(ONE));
        // The cached file is a new data source, so it needs its own media info before the second
        // Play can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService audio = services.get(AudioService.class);
        episode.findViewById(R.id.play).performClick();
        services.runUntil(audio::isPlayingCached);

        // Code 19 in the pause button's context menu removes the download; the wait checks that
        // both the file and the cache entry are gone.
        episode.onContextItemSelected(menuItem(episode.findViewById(R.id.pause), 19));
        services.runUntil(() -> !file.exists() && !cache.isAvailable(ONE));
    }

    @Test
    public void upGoesToTheMainScreen() throws Exception {
        Podcast32719 list = listed();
        assertTrue(shadowOf(list).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    @Test
    public void trackInfoShowsTheTagsOrTheItemsOwnDataAndATrackBecomesTheRingtone() throws Exception {
        // Tags ONE with the artist "Idrees", which the first track-info dialog shows after the
        // title.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ONE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Idrees");
        AtomicInteger statusRequests = new AtomicInteger();
        // The status page always answers 404 with no body; each request is counted to show it is
        // asked only once.
        server.handle("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        Podcast32719 list = listed();
        // Items are added to a standalone menu: group 6 with item id 0 opens info for One, with
        // item id 2 info for Live, and group 1 with item id 0 sets the ringtone.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        list.onContextItemSelected(menu.add(6, 0, 0, "Track info"));
        services.runUntil(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("One Idrees", text(info, R.id.title_text) + " " + text(info, R.id.artist_text));
        // The live stream has no status page: its own data shows, and the page is not asked again.
        // (Robolectric prepares a managed dialog only when it creates it, so the last one is removed.)
        for (int i = 0; i < 2; i++) {
            // Dialog id 2 is removed before each request, so the info is freshly prepared and
            // shows Live's data.
            list.removeDialog(2);
            list.onContextItemSelected(menu.add(6, 2, 0, "Track info"));
            services.runUntil(() -> ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                    && text(ShadowDialog.getLatestDialog(), R.id.title_text).equals("Live"));
        }
        // After two Live requests the status page was fetched once: the 404 is remembered.
        assertEquals(1, statusRequests.get());

        // Installs the MediaStore provider from TrackInfoTest, which keeps the values it is given
        // in its static added field.
        Robolectric.setupContentProvider(TrackInfoTest.MediaStoreProvider.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Turns on the screen's allowRingtone field directly, so the ringtone entry goes ahead
        // with the permissions granted above.
        ReflectionHelpers.setField(list, "allowRingtone", true);
        list.onContextItemSelected(menu.add(1, 0, 0, "Ringtone"));
        services.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        // The file stored for the ringtone is 30000 bytes long, the full size of the served
        // one.mp3.
        assertEquals(30000, new File(TrackInfoTest.MediaStoreProvider.added.getAsString(MediaStore.MediaColumns.DATA)).length());
    }
}
