/*
 * Tests the audio cache service on its own, built directly rather than bound by a screen. A local
 * receiver records each cache broadcast (downloaded, deleted, already in cache, saved, error) in
 * arrival order. Downloads hit a loopback server that serves or holds fixed paths.
 * AppServices.runUntil delivers the downloader intents the cache starts and runs the looper until
 * the awaited broadcast or status appears. The tests cover download and replay, overwrite, cancel,
 * delete, saving and merging cache files, and failure reports.
 */
package ae.mivotro.idreesabkarMp3;

import static ae.mivotro.idreesabkarMp3.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "ae.mivotro.idreesabkarMp3.";
    private static final String URL = "http://example.com/a/sura.mp3";
    private static final String URL2 = "http://example.com/b.mp3";
    /**
     * Forty thousand zero bytes, compared byte for byte with the file that gets cached.
     */
    private static final byte[] AUDIO = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppServices services = new AppServices();
    /**
     * Every cache broadcast in arrival order; some checks use counts and positions in this list.
     */
    private final List<Intent> events = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Resets the registered audio_cache.dat cache before each test, so a cache from the
        // previous test is not reused.
        AudioCacheService.registerCache("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "SAVED", "ERROR"})
            filter.addAction(P + "AudioCache.broadcast." + event);
        // Added so that broadcasts carrying the default category still match: a filter matches
        // only when it holds every category the intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, filter);
    }

    private boolean got(String event) {
        // Only the newest broadcast is checked, so an earlier one of the same kind does not count.
        return !events.isEmpty() && events.get(events.size() - 1).getAction().equals(P + "AudioCache.broadcast." + event);
    }

    private void download(PendingIntent play) throws Exception {
        try (LoopbackServer server = new LoopbackServer().serve("/a/sura.mp3", 200, "audio/mpeg", AUDIO)) {
            // The DOWNLOAD intent goes straight to onStartCommand. AUTOPLAY is true only when a
            // play intent is given, and that intent is started when the file is done.
            cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", URL)
                    .putExtra(P + "extra.AUTOPLAY", play != null).putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
            // The server is closed when the try ends, so the download must finish inside it.
            services.runUntil(() -> got("DOWNLOADED"));
        }
    }

    @Test
    public void downloadLeavesTheFileInTheCacheAndPlaysIt() throws Exception {
        download(PendingIntent.getActivity(app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getPath(URL)).toPath()));
        assertEquals(cache.getPath(URL), cache.getFilePath(cache.getItem(URL).fileName));
        assertEquals(DOWNLOADED, cache.getStatus(URL));
        assertTrue(cache.isAvailable(URL));
        assertEquals("PLAY", shadowOf(app).getNextStartedActivity().getAction());
        // Once nothing is downloading, the service has left the foreground and removed its
        // notification.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Asked again, it is answered from the cache and no download notification is left.
        assertTrue(cache.requestDownloadDefault(URL, false));
        services.runUntil(() -> got("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Asked to overwrite, it downloads again and tells the downloader so.
        assertTrue(cache.requestDownload(URL, true, false, null));
        // Peeked before any runUntil, while the downloader's intent is still queued, to read its
        // OVERWRITE extra.
        assertTrue(shadowOf(app).peekNextStartedService().getBooleanExtra(P + "extra.OVERWRITE", false));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // Counted down only after the cancel has been delivered, so the download is still running
        // when it is cancelled.
        CountDownLatch end = new CountDownLatch(1);
        try (LoopbackServer server = new LoopbackServer().hold("/a/sura.mp3", new CountDownLatch(1), end, AUDIO, AUDIO)) {
            cache.requestDownloadDefault(URL, false);
            services.runUntil(() -> cache.getStatus(URL) == DOWNLOADING);
            cache.cancelDownload(URL);
            // The rest is sent once the CANCEL has reached the downloader.
            services.runUntil(() -> shadowOf(app).peekNextStartedService() == null);
            end.countDown();
            services.runUntil(() -> cache.getStatus(URL) == CANCELLED);
        }
        // A cancelled download leaves no partial file behind.
        assertFalse(new File(cache.getPath(URL)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        download(null);
        File file = new File(cache.getPath(URL));
        cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", URL), 0, 2);
        services.runUntil(() -> got("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isAvailable(URL));
    }

    @Test
    public void savedCacheLoadsBackAndASectionCacheMergesIntoIt() throws Exception {
        cache.loadFile("audio_cache.dat");
        cache.setPositionAndStatus(URL, 5000, PAUSED);
        cache.setKeepFlag(URL, true);
        // The save is asynchronous and ends with the SAVED broadcast.
        AudioCacheService.requestSave(app, cache);
        services.runUntil(() -> got("SAVED"));
        // Destroyed and registered again so the next service must read the state back from the
        // file.
        controller.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheMap section = new AudioCacheMap(10, null);
        section.setStatus(URL2, QUEUED);
        // Mode 0 is private mode; the section cache is written in the same format the service
        // merges.
        try (OutputStream out = app.openFileOutput("Podcast32718_cache.dat", 0)) {
            section.write(out);
        }

        AudioCacheService reopened = Robolectric.buildService(AudioCacheService.class).create().get();
        reopened.loadFile("audio_cache.dat");
        reopened.mergeAndDelete("Podcast32718_cache.dat");
        // The merge has finished once the section's entry is present and its file is deleted.
        services.runUntil(() -> reopened.getStatus(URL2) == QUEUED && !app.getFileStreamPath("Podcast32718_cache.dat").exists());
        assertEquals(PAUSED, reopened.getStatus(URL));
        assertEquals(5000, reopened.getPosition(URL));
        // The keep flag and paused position survived the save and reload.
        assertTrue(reopened.isAvailable(URL));
    }

    @Test
    public void serverErrorHtmlReplyAndUnreadableCacheFileAreReported() throws Exception {
        // One path fails with HTTP 500, and the other answers 200 but with an HTML content type
        // instead of audio.
        try (LoopbackServer server = new LoopbackServer().serve("/a/sura.mp3", 500, "audio/mpeg", new byte[0])
                .serve("/b.mp3", 200, "text/html", "<html></html>".getBytes())) {
            cache.requestDownloadDefault(URL, false);
            cache.requestDownloadDefault(URL2, false);
            // Requiring exactly two events means each failure sent one error broadcast.
            services.runUntil(() -> cache.getStatus(URL) == ERROR && cache.getStatus(URL2) == ERROR && events.size() == 2);
        }
        assertEquals("HTTP 500 Internal Server Error", events.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(events.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        // The HTML body is not saved as the track's file.
        assertFalse(new File(cache.getPath(URL2)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());

        try (OutputStream out = app.openFileOutput("audio_cache.dat", 0)) {
            // Bytes the loader cannot parse, which should lead to a third broadcast, an ERROR.
            out.write("not a cache".getBytes());
        }
        cache.loadFile("audio_cache.dat");
        services.runUntil(() -> events.size() == 3 && got("ERROR"));
    }
}
