package ae.mivotro.idreesabkarMp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: marks the download KEY, saved at PATH, as downloaded in the cache named
 * AUDIO_CACHE_FILENAME (its registered map, else its file, else a new one) and writes that cache
 * file. Answers SAVED or ERROR with the request's extras. Started as a foreground service.
 */
@SuppressWarnings("deprecation")
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "ae.mivotro.idreesabkarMp3.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findCache(name);
            if (map == null)
                map = load(name);
            map.setFileName(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            try (OutputStream out = openFileOutput(name, MODE_PRIVATE)) {
                map.write(out);
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("ae.mivotro.idreesabkarMp3.AudioCacheUpdater.broadcast." + result).putExtras(intent.getExtras()));
    }

    private AudioCacheMap load(String name) throws IOException {
        try (InputStream in = openFileInput(name)) {
            return AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        }
    }
}
