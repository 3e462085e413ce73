/*
 * Tests the playback service directly. Each test gives the service a playlist, or has a playlist
 * manager load one, then sends start intents with package-prefixed actions and extras. The main
 * looper's clock is then advanced so the shadow media player prepares, plays and completes tracks.
 * A local receiver records state, position, track, error and playlist-loaded broadcasts, and keeps
 * the STATE extra values in their own list, so tests can check both the last broadcast of a kind
 * and the order of states.
 */
package ae.mivotro.idreesabkarMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "ae.mivotro.idreesabkarMp3.";
    /**
     * Three tracks, so that Next, Previous and wrapping past the end can all be checked.
     */
    private static final String[] URLS = {"http://example.com/a.mp3", "http://example.com/b.mp3", "http://example.com/c.mp3"};

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<String> states = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        for (String url : URLS) {
            // Each track lasts 5000 ms and needs 100 ms of looper time to prepare.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 100));
        }
        // Arguments are the id and title, then parallel arrays of URLs, titles, descriptions and
        // types, matched by index.
        playlist = new Playlist.PlaylistBuilder("Podcast32718/podcast_playlist_1", "Talks").addTracks(URLS,
                new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"FILE", "FILE", "FILE"}).build();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // PLAYLIST_LOADED comes from the manager, under its own action prefix rather than P.
        filter.addAction(Podcast32718_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
                // Only broadcasts that carry a STATE extra add to the sequence, so position and
                // track broadcasts do not appear in it.
                if (intent.hasExtra(P + "extra.STATE")) {
                    states.add(intent.getStringExtra(P + "extra.STATE"));
                }
            }
        }, filter);
        // setupService creates the service and runs onCreate before any intent is sent.
        service = Robolectric.setupService(AudioService.class);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(P + "audio.action." + action);
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        // Given so the test can check that the service echoes it in its state broadcast.
        intent.putExtra(P + "extra.PLAYER_TYPE", 2);
        service.onStartCommand(intent, 0, 1);
        // 200 ms covers the 100 ms preparation, so a PLAY has reached Playing before the next
        // check.
        idle(200);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns the newest broadcast whose action ends with the name, or null when none came.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("broadcast." + action)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void aPlayIntentPlaysTrackNAndBroadcastsTheState() {
        service.setPlaylist(playlist);
        send("PLAY", 1);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals("B", service.getCurrentItem().title);
        assertTrue(service.isStreaming() && service.isPrepared() && service.getDuration() == 5000);
        // A single PLAY passes through Preparing on its way to Playing, with no other states
        // between.
        assertEquals(List.of("Preparing", "Playing"), states);
        Intent state = last("STATE_CHANGED");
        assertEquals(2, state.getIntExtra(P + "extra.PLAYER_TYPE", 0));
        assertEquals("B", state.<AudioItem>getParcelableExtra(P + "extra.CURRENT_ITEM").title);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        // After a further 1000 ms of playback, a position update for track B reports at least 1000
        // ms.
        idle(1000);
        assertEquals(URLS[1], last("POSITION_CHANGED").getStringExtra(P + "extra.FILE"));
        assertTrue(last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0) >= 1000);
    }

    @Test
    public void assetDownloadedAndRemoteTracksPlayFromTheirSource() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio457268/playlist_0";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        // The section's resources give row 0 an asset, row 1 a file to be downloaded and row 2 a
        // stream.
        Playlist section = builder.withResources(context, R.array.Audio457268_track_files, R.array.Audio457268_track_titles,
                R.array.Audio457268_track_descriptions, R.array.Audio457268_track_types).build();
        AudioCacheMap cache = new AudioCacheMap(8, null);
        // Marks track 1 as downloaded under a file name, so the service plays it from the cache
        // path.
        cache.setDownloaded(section.getUrl(1), true);
        cache.setFileName(section.getUrl(1), "recitation_1.mp3");
        AudioCacheService.registerCache("audio_cache.dat", cache);
        // Only these three sources are known to the stand-in decoder: the asset, the downloaded file, the stream.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        for (String source : new String[] {"asset", cache.getPath(section.getUrl(1)), section.getUrl(2)}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(5000, 100));
        }
        service.setPlaylist(section);
        send("PLAY", 0);
        assertTrue(service.isPlaying() && !service.isStreaming() && !service.isPlayingCached());
        send("PLAY", 1);
        assertTrue(service.isPlaying() && service.isPlayingCached());
        send("PLAY", 2);
        assertTrue(service.isPlaying() && service.isStreaming());
        // Clears the registered cache so later tests do not see this map.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    @Test
    public void pauseStopNextAndPreviousDoWhatTheySay() {
        service.setPlaylist(playlist);
        // Resumable makes a PLAY after a pause continue from the paused position instead of
        // starting over.
        service.setResumable(true);
        send("PLAY", 0);
        idle(1000);
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        // Taken after 1000 ms of play, so the resumed position can be compared against it.
        int paused = service.getPosition();
        send("PLAY", 0);
        assertTrue(service.isPlaying() && service.getPosition() >= paused);
        service.seekTo(3000);
        idle(100);
        assertTrue(service.getPosition() >= 3000);
        send("NEXT", -1);
        assertEquals(1, service.trackIndex);
        send("PREVIOUS", -1);
        assertEquals(0, service.trackIndex);
        assertTrue(service.isPlaying());
        send("STOP", -1);
        assertTrue(service.isStopped() && !service.isActive());
        // A stopped service reports position -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void atTheEndOfATrackTheRepeatModeDecidesWhatPlaysNext() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 2);
        // 5100 ms passes the 5000 ms track plus its 100 ms preparation. ONE_TRACK replays track 2,
        // which gives two Preparing and Playing pairs.
        idle(5100);
        assertEquals(2, service.trackIndex);
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), states);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the last track, 2, to 0. OFF then moves from 0 to 1 in sequence.
        idle(5100);
        assertEquals(0, service.trackIndex);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(5100);
        assertEquals(1, service.trackIndex);
        send("PLAY", 2);
        // With repeat OFF, the end of the last track stops playback instead of wrapping.
        idle(5100);
        assertTrue(service.isStopped());
    }

    /** A PLAY of track 1 from Podcast32718's saved playlist `filename`, which the service has not got. */
    private void playFromManager(Podcast32718_PlaylistManager manager, String filename) {
        // The playlist id is one the service does not hold. It therefore uses the manager prefix
        // and the PendingIntent to start the manager's load of the filename.
        service.onStartCommand(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id).putExtra(P + "extra.TITLE", "B")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Podcast32718_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0,
                        Podcast32718_PlaylistManager.buildLoadIntent(context, filename), 0)), 0, 1);
        // The manager runs its handler synchronously on the load intent that the PendingIntent
        // started, then 200 ms lets the player prepare.
        manager.onHandleIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        idle(200);
    }

    @Test
    public void aPlayWithoutPlaylistHasTheManagerLoadTheSavedOne() {
        Podcast32718_PlaylistManager manager = Robolectric.setupService(Podcast32718_PlaylistManager.class);
        // Index 1 is saved with the playlist, and the current playlist is then cleared, so playing
        // it depends on reading the file back.
        playlist.setCurrentIndex(1);
        Podcast32718_PlaylistManager.setCurrentPlaylist(playlist);
        manager.onHandleIntent(new Intent(Podcast32718_PlaylistManager.getActionPrefix() + "action.SAVE")
                .putExtra(P + "PlaylistManager.extra.FILENAME", "Podcast32718_playlist.json"));
        Podcast32718_PlaylistManager.setCurrentPlaylist(null);

        playFromManager(manager, "Podcast32718_playlist.json");
        assertEquals(playlist.id, last("PLAYLIST_LOADED").getStringExtra(P + "PlaylistManager.extra.PLAYLIST_ID"));
        assertTrue(playlist.isEqualTo(Podcast32718_PlaylistManager.getCurrentPlaylist()));
        // The manager's loaded playlist is the same object the service plays, not just an equal
        // one.
        assertTrue(Podcast32718_PlaylistManager.getCurrentPlaylist() == service.getPlaylist());
        assertEquals("B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPlaylistThatDoesNotLoadEndsInAnError() {
        playFromManager(Robolectric.setupService(Podcast32718_PlaylistManager.class), "missing.json");
        // The message is built from the TITLE extra, B, because no playlist was loaded to name the
        // track.
        assertEquals("Unable to play B", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped() && service.getPlaylist() == null);
    }
}
