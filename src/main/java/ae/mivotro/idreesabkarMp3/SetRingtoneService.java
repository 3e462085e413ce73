package ae.mivotro.idreesabkarMp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The list screens start it
 * with the AudioItem, the playlist's asset folder and the RingtoneManager type. The track (an
 * asset, or else the file downloaded from its URL) is copied to the public folder of that kind of
 * sound, entered in the MediaStore and made the default; then RINGTONE_SET or ERROR is broadcast.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("ae.mivotro.idreesabkarMp3.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("ae.mivotro.idreesabkarMp3.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("ae.mivotro.idreesabkarMp3.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        String result = "ae.mivotro.idreesabkarMp3.SetRingtoneService.ERROR";
        // A live stream never ends, so there is no file to copy.
        if (item != null && !item.type.isStream()) {
            try {
                File file = copy(item, folder, type);
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                // An entry left from setting the same file before is replaced.
                getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()});
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = "ae.mivotro.idreesabkarMp3.SetRingtoneService.RINGTONE_SET";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /** Copies the track into the public folder of its kind of sound, under its own file name. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS : type == RingtoneManager.TYPE_ALARM
                ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
        dir.mkdirs();
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
        // An asset lies in the playlist's folder, as the list screens open it.
        String asset = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
        try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.url).openStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }
}
