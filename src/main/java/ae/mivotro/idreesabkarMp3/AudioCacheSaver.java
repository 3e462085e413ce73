package ae.mivotro.idreesabkarMp3;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the private file of that name and answers SAVED or
 * ERROR with FILENAME. Started as a foreground service.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Foreground while a cache file is written (the saver and the updater). */
    static void showNotification(Service service) {
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.ic_menu_save).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(name);
        String result = "SAVED";
        if (map == null)
            result = "ERROR";
        else
            try (OutputStream out = openFileOutput(name, MODE_PRIVATE)) {
                map.write(out);
            } catch (IOException e) {
                result = "ERROR";
            }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("ae.mivotro.idreesabkarMp3.AudioCacheSaver.broadcast." + result).putExtras(intent.getExtras()));
    }
}
