package ae.mivotro.idreesabkarMp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote audio file from its URL. */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final InfoCallback callback;

    public RemoteTrackInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // With headers the retriever reads a URL; without, it takes it for a file path.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A file that can't be read has no tags; the screen shows the item's own data.
            return new TrackInfo();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onInfoLoaded(trackInfo);
    }
}
