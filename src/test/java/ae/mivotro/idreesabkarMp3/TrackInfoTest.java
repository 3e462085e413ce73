/*
 * Three Robolectric tests drive the app's background tasks and ringtone service and gather what
 * their callbacks and broadcasts report into results, whose order the assertions then check. await
 * blocks on an AsyncTask and then idles the main looper, so callbacks posted to the main thread
 * have run before results is read. The stream test serves status pages from a LoopbackServer, the
 * tag test seeds ShadowMediaMetadataRetriever, and the ringtone test registers MediaStoreProvider
 * under the media authority.
 */
package ae.mivotro.idreesabkarMp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so this starts empty every time; callbacks and
     * receivers append in the order they ran.
     */
    private final List<Object> results = new ArrayList<>();

    /** Waits for the task and runs its main-thread part, where the callbacks add to results. */
    private void await(AsyncTask<?, ?, ?> task) throws Exception {
        // get rethrows a failure inside the task as an ExecutionException, which fails the test.
        task.get();
        // Idling runs what the task posted to the main looper, such as its result callback, before
        // await returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamMetadataComesFromTheStatusLineOrGivesAnErrorCode() throws Exception {
        TrackDataLoader.TrackCallback callback = new TrackDataLoader.TrackCallback() {
            @Override
            public void onTrackData(TrackData trackData) {
                results.add(trackData);
            }

            @Override
            public void onTrackError(String url, int code) {
                results.add(url + " " + code);
            }
        };
        // Port 8000 is a Shoutcast server, 8001 a web server's error page, 8002 has no status page.
        try (LoopbackServer server = new LoopbackServer().handle("/7.html", exchange -> {
            int port = exchange.getRequestURI().getPort();
            // Only port 8000 gets the comma-separated status line; 8001 and 8002 get the same Bad
            // Request body.
            byte[] page = (port == 8000 ? "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                    + "12,1,40,100,30,128,Artist - Song, Live</body></html>" : "<html><body>Bad Request</body></html>").getBytes();
            // 8001 answers 200 with an error page and 8002 answers 404, so the two failures give
            // different codes.
            exchange.sendResponseHeaders(port == 8002 ? 404 : 200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        })) {
            await(new StreamMetadataTask(callback).execute("http://example.com:8000/stream"));
            // Taking the metadata out leaves results holding only what the two failing requests
            // add.
            StreamMetadata metadata = (StreamMetadata) results.remove(0);
            // The expected string fixes the field order: 12 current listeners, 1 online, 40 peak,
            // 100 max, 30 unique, 128 bitrate, and the title keeps its own comma.
            assertEquals("Artist - Song, Live 1 12 30 40 100 128", metadata.getSongTitle() + " " + metadata.online + " "
                    + metadata.currentListeners + " " + metadata.uniqueListeners + " " + metadata.peakListeners + " "
                    + metadata.maxListeners + " " + metadata.bitrate);
            await(new StreamMetadataTask(callback).execute("http://example.com:8001/live"));
            await(new StreamMetadataTask(callback).execute("http://example.com:8002/live"));
        }
        // Each failure adds two entries, the URL with its code from onTrackError and then a null
        // from onTrackData: the 200 error page gives -1 and the 404 gives -3.
        assertEquals(Arrays.asList("http://example.com:8001/live -1", null, "http://example.com:8002/live -3", null), results);
    }

    @Test
    public void tagReadersGiveTheTags() throws Exception {
        String url = "http://example.com/podcast32718/trailer.mp3";
        // The shadow looks metadata up by data source, so this one is built from the same URL with
        // an empty header map.
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Trailer");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talks");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Idrees");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        AssetFileDescriptor file = context.getAssets().openFd("Audio457268/playlist_0/tone.wav");
        // The asset is keyed by its descriptor, start offset and length; only a title is added, so
        // album, artist and year come back null in the expected Tone/null/null/null.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(),
                file.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        TrackInfoTask.Listener listener = (title, album, artist, year) -> results.add(title + "/" + album + "/" + artist + "/" + year);

        await(new RemoteTrackInfoTask(listener).execute(url));
        await(new AssetTrackInfoTask(listener).execute(file));
        assertEquals(Arrays.asList("Trailer/Talks/Idrees/2024", "Tone/null/null/null"), results);
    }

    /** Stands in for the MediaStore: keeps the entry added last, under id 1, as audio. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so the test can read what the service inserted; each insert overwrites it, so
         * only the last one is kept.
         */
        static ContentValues added;

        @Override public boolean onCreate() { return true; }
        /**
         * No rows are ever returned here, so a query gets a null cursor.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        /**
         * Every insert gets id 1, which is why the notification URI checked below ends in /1.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { added = values; return ContentUris.withAppendedId(uri, 1); }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /**
     * Builds the extras the service reads: the item, the asset folder it lives in, and
     * notification as the ringtone type.
     */
    private static Intent notificationSound(AudioItem item, String folder) {
        return new Intent().putExtra("ae.mivotro.idreesabkarMp3.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("ae.mivotro.idreesabkarMp3.SetRingtoneService.AUDIO_FOLDER", folder)
                .putExtra("ae.mivotro.idreesabkarMp3.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void setRingtoneServiceSetsAnAssetAsNotificationSoundAndRefusesAStream() throws Exception {
        // The media authority carries MediaStore's URIs, so the service's insert into external
        // audio reaches this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        IntentFilter filter = new IntentFilter("ae.mivotro.idreesabkarMp3.SetRingtoneService.RINGTONE_SET");
        filter.addAction("ae.mivotro.idreesabkarMp3.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        SetRingtoneService service = Robolectric.setupService(SetRingtoneService.class);

        // onHandleIntent runs directly on the test thread, so both requests finish in order before
        // any broadcast is delivered.
        service.onHandleIntent(notificationSound(new AudioItem("tone.wav", "Opening tone", null, AudioItem.Type.ASSET),
                "Audio457268/playlist_0"));
        service.onHandleIntent(notificationSound(new AudioItem("http://example.com/audio457268/live", "Live recitation",
                null, AudioItem.Type.STREAM), "Audio457268/playlist_0"));
        // LocalBroadcastManager posts deliveries to the main looper, so the receiver sees both
        // actions only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ae.mivotro.idreesabkarMp3.SetRingtoneService.RINGTONE_SET",
                "ae.mivotro.idreesabkarMp3.SetRingtoneService.ERROR"), results);
        assertEquals("content://media/external/audio/media/1",
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION).toString());
        assertEquals(true, MediaStoreProvider.added.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // The file named in the DATA column must be as long as the asset, so the whole asset is
        // written out before the insert.
        assertEquals(context.getAssets().openFd("Audio457268/playlist_0/tone.wav").getLength(),
                new File(MediaStoreProvider.added.getAsString(MediaStore.MediaColumns.DATA)).length());
    }
}
