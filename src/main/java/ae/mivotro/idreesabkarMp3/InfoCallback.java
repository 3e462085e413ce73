package ae.mivotro.idreesabkarMp3;

/** Receives the tags a tag reader (AssetTrackInfoTask, RemoteTrackInfoTask) found, on the main thread. */
public interface InfoCallback {

    void onInfoLoaded(TrackInfo trackInfo);
}
