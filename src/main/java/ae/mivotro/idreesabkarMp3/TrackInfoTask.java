package ae.mivotro.idreesabkarMp3;

import android.os.AsyncTask;

/**
 * A track-info lookup of a list screen. The screen keeps whichever one runs in a single field, so
 * that closing the wait dialog can cancel it: StreamMetadataTask for a live stream,
 * AssetTrackInfoTask and RemoteTrackInfoTask for the tags of a file. Results come on the main
 * thread, and none after cancel.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** The list screens' callback for a file's tags; null stands for a tag the file lacks. */
    public interface Listener extends InfoCallback {

        void onTrackInfoLoaded(String title, String album, String artist, String year);

        @Override
        default void onInfoLoaded(TrackInfo trackInfo) {
            onTrackInfoLoaded(trackInfo.title, trackInfo.album, trackInfo.artist, trackInfo.year);
        }
    }
}
