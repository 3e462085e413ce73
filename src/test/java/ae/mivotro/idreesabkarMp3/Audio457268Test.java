/*
 * Drives the Recitations screen under Robolectric, from the main screen to its player, dialogs and
 * menus. Setup resets the audio cache and gives both app URLs a 60-second length. It serves a
 * status page and an RSS feed built from the episodes field, binds the player and cache services
 * through AppServices, opens the screen from the main list and waits for four rows. Each test then
 * acts on views or menus and calls AppServices.runUntil, which hands started intents to their
 * services and drains the main looper, before asserting on the screen, player or cache.
 */
package ae.mivotro.idreesabkarMp3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.OutputStream;
import java.util.HashMap;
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

/** The Recitations section, opened from the main screen; its feed, stream and files come from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class Audio457268Test {

    private static final String P = "ae.mivotro.idreesabkarMp3.";
    /**
     * URL of the second row, Recitation 1: Share puts it in the shared text, and the cache test
     * sets its status.
     */
    private static final String FILE = "http://example.com/audio457268/recitation_1.mp3";
    /**
     * Given media info together with FILE; the cache test marks it DOWNLOADED to check that coming
     * back resets it to NONE.
     */
    private static final String LIVE = "http://example.com/audio457268/live";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppServices services = new AppServices();
    /**
     * Feed items placed after the channel title. The handler reads this field on every request, so
     * appending an item before a refresh makes the next fetch return it.
     */
    private String episodes = "<item><title>Sura 1</title><enclosure url=\"http://example.com/s1.mp3\"/></item>";
    private LoopbackServer server;
    private ActivityController<Audio457268> controller;
    private Audio457268 screen;
    private AudioService player;
    private ListView rows;

    @Before
    public void open() throws Exception {
        // Reports external storage as mounted for any code that checks its state before using
        // files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the audio_cache.dat cache with no map passed, so the cache service opens it
        // afresh in each test.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Both sources get a 60000 ms duration, which lets the seek test move to 30000 ms inside
        // the track.
        for (String url : new String[] {FILE, LIVE})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Status reply read by the live row's Track info: the test expects 12 listeners, 30
        // unique, peak 40, most 100, 128 kbit/s and the title Al-Fatiha.
        server = new LoopbackServer().serve("/7.html", 200, "text/html", "<body>12,1,40,100,30,128,Al-Fatiha</body>".getBytes())
                .handle("/audio457268/feed.rss", exchange -> {
                    byte[] feed = ("<rss><channel><title>Recitations</title>" + episodes + "</channel></rss>").getBytes();
                    // The declared length equals the body length, so the client reads exactly the
                    // feed bytes.
                    exchange.sendResponseHeaders(200, feed.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(feed);
                    }
                });
        // The screen's bindService calls are answered by package-prefixed actions: START and PLAY
        // go to AudioService, and AudioCache START goes to AudioCacheService.
        services.bind(AudioService.class, "audio.action.START", "audio.action.PLAY").bind(AudioCacheService.class, "AudioCache.action.START");
        // AppServices keeps one instance per class, so this is the same player the screen binds
        // to.
        player = services.get(AudioService.class);
        // A click on position 4 of the main list starts this section, and the next started
        // activity is its intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 4, 4);
        // Building from the started intent gives the screen the extras the main screen sent.
        controller = Robolectric.buildActivity(Audio457268.class, shadowOf(main).getNextStartedActivity()).setup();
        screen = controller.get();
        // The recycler's first child is the row list. Four rows means three section tracks plus
        // the feed's one episode.
        rows = (ListView) screen.recycler.getChildAt(0);
        services.runUntil(() -> rows.getCount() == 4);
    }

    @After
    public void close() {
        server.close();
    }

    private String title(int row) {
        return ((PlaylistAdapter2) screen.recycler.getAdapter()).getItem(row).title;
    }

    private void click(int id) throws Exception {
        // After the click, wait until no started service intent is pending, so the intent the
        // button sent has reached its service.
        screen.findViewById(id).performClick();
        services.runUntil(() -> shadowOf(app).peekNextStartedService() == null);
    }

    /** Long-presses a row and picks the context menu item with that title. */
    private void choose(int row, String item) {
        // Long-pressing opens the context dialog. Items are matched by their text, and if nothing
        // matches, nothing is clicked.
        rows.getChildAt(row).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++)
            if (menu.getItemAtPosition(i).toString().equals(item))
                menu.performItemClick(null, i, i);
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this app's uid, which decides whether the screen may
        // change system sounds.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Taps the OK button of the dialog on top. */
    private void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idle so the click handler and the dialog's dismissal run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTracksAndTheFeedsEpisodesAndRefreshExpandsTheFeedAgain() throws Exception {
        assertEquals("Recitations", screen.getTitle());
        // Section tracks come first in resource order, followed by the feed's episodes.
        assertEquals("Opening tone|Recitation 1|Live recitation|Sura 1",
                title(0) + "|" + title(1) + "|" + title(2) + "|" + title(3));
        // The handler picks this up on the next request, so a refresh should add a fifth row.
        episodes += "<item><title>Sura 2</title><enclosure url=\"http://example.com/s2.mp3\"/></item>";
        shadowOf(screen).clickMenuItem(R.id.refresh);
        services.runUntil(() -> rows.getCount() == 5);
        assertEquals("Sura 2", title(4));
        // Opening the section made its own playlist the current one.
        assertEquals(Audio457268.class.getName(), Audio457268_PlaylistManager.getCurrentPlaylist().className);
    }

    @Test
    public void aRowTapPlaysItsTrackAndTheControlsDriveThePlayer() throws Exception {
        // A tap on row 1 starts track index 1.
        rows.getChildAt(1).performClick();
        services.runUntil(() -> player.isPlaying() && player.trackIndex == 1);
        click(R.id.pause);
        assertTrue(player.isPaused());
        click(R.id.play);
        services.runUntil(() -> player.isPlaying() && player.trackIndex == 1);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Called directly with fromUser true, as a drag would: this asks for 30000 ms of the 60000
        // ms track.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, player.getPosition() / 1000);
        // Next moves to track 2, the live row, and Previous moves back to 1.
        click(R.id.next);
        services.runUntil(() -> player.isPlaying() && player.trackIndex == 2);
        click(R.id.prev);
        services.runUntil(() -> player.isPlaying() && player.trackIndex == 1);
        click(R.id.stop);
        assertTrue(player.isStopped());

        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle), repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // Kept so the filters after the toggles can be compared with the off state.
        ColorFilter shuffleOff = shuffle.getColorFilter(), repeatOff = repeat.getColorFilter();
        click(R.id.indicator_shuffle);
        // The toast text and the player's mode are checked in one string.
        assertEquals("Shuffle is on " + Playlist.ShuffleMode.SHUFFLE, ShadowToast.getTextOfLatestToast() + " " + player.getShuffleMode());
        assertNotEquals(shuffleOff, shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track " + Playlist.RepeatMode.ONE_TRACK, ShadowToast.getTextOfLatestToast() + " " + player.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Called by hand so the menu's checked items are read from the player's current modes.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked() && menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS + " " + Playlist.ShuffleMode.SEQUENTIAL, player.getRepeatMode() + " " + player.getShuffleMode());
        // Repeat ALL is still on, so its indicator keeps a colour unlike off; shuffle went back
        // off, so its filter equals the first one.
        assertNotEquals(repeatOff, repeat.getColorFilter());
        assertEquals(shuffleOff, shuffle.getColorFilter());
    }

    @Test
    public void aLongPressShowsTrackInfoSetsASoundAndShares() throws Exception {
        choose(2, "Track info");
        services.runUntil(() -> screen.showingTrackInfo);
        assertEquals("Live recitation\n\nAl-Fatiha", text(R.id.title_text));
        assertEquals("The stream is online\nListeners: 12 (30 unique)\nPeak listeners: 40\nMost listeners: 100\nBit rate: 128 kbit/s",
                text(R.id.shoutcast_text));
        ok();

        // The metadata is keyed by FILE with an empty header map, and the retriever must open the
        // same source to find it.
        DataSource source = DataSource.toDataSource(FILE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Idrees Abkar");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        choose(1, "Track info");
        services.runUntil(() -> screen.showingTrackInfo);
        // Robolectric prepares a managed dialog only when it creates it; Android does on every show.
        screen.onPrepareDialog(2, ShadowDialog.getLatestDialog());
        assertEquals("Recitation 1 Idrees Abkar 2020", text(R.id.title_text) + " " + text(R.id.artist_text) + " " + text(R.id.year_text));
        // No album was added, so the album line is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
        ok();

        choose(1, "Share");
        assertEquals("Listening to Recitation 1 " + FILE, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // TrackInfoTest's provider takes the media authority, so the ringtone insert lands in it
        // and its values can be read.
        Robolectric.setupContentProvider(TrackInfoTest.MediaStoreProvider.class, "media");
        // With the op errored, the screen first shows an OK dialog and then opens the system
        // write-settings page.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(0, "Set as notification sound");
        ok();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowed before the result comes back, so the screen moves on to ask for storage
        // permission.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered by hand after granting, as Robolectric does not call it back.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(SetRingtoneService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        // runUntil hands SetRingtoneService its intent and waits until the notification sound is
        // set.
        services.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        // Row 0, Opening tone, is the one set as the sound, so its file name is expected in the
        // inserted data.
        assertEquals("tone.wav", new java.io.File(TrackInfoTest.MediaStoreProvider.added.getAsString("_data")).getName());

        // Turned while a file's info is fetched, before the feed's playlist is loaded again, Android prepares the
        // progress dialog it restores; the info still comes.
        choose(0, "Track info");
        screen = controller.recreate().get();
        screen.onPrepareDialog(3, ShadowDialog.getLatestDialog());
        services.runUntil(() -> screen.showingTrackInfo);
        assertEquals("Opening tone", text(R.id.title_text));
    }

    @Test
    public void comingBackToTheScreenReconcilesTheCacheWithThePlayerAndTheFiles() throws Exception {
        AudioCacheService cache = services.get(AudioCacheService.class);
        // PLAYING while nothing plays and DOWNLOADED with no file on disk are both states the
        // screen should correct when it comes back.
        cache.setStatus(FILE, CacheItem.CacheStatus.PLAYING);
        cache.setStatus(LIVE, CacheItem.CacheStatus.DOWNLOADED);
        // A full pause, stop, restart and resume, the route of leaving the screen and returning.
        controller.pause().stop().restart().resume();
        // Nothing plays, and no file was downloaded.
        services.runUntil(() -> cache.getStatus(FILE) == CacheItem.CacheStatus.STOPPED && cache.getStatus(LIVE) == CacheItem.CacheStatus.NONE);
    }

    @Test
    public void upGoesToTheMainScreenAndTheToolbarSwatchColoursThePlayer() {
        // AndromoActivity hands the theme's primary colour to the screen, which paints its player bar.
        assertEquals(app.getColor(R.color.primary), ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Up starts the main screen and finishes this one.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
