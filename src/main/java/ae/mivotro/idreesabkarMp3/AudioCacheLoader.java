package ae.mivotro.idreesabkarMp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private cache file FILENAME into a new map, one request after another, and registers
 * the map under that name before it says LOADED. The answer (LOADED, FILE_NOT_FOUND or ERROR)
 * carries the request's extras, FILENAME and MERGE_AND_DELETE.
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILENAME");
        String result = "LOADED";
        try (InputStream in = openFileInput(name)) {
            AudioCacheService.registerCache(name, AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("ae.mivotro.idreesabkarMp3.AudioCacheLoader.broadcast." + result).putExtras(intent.getExtras()));
    }
}
