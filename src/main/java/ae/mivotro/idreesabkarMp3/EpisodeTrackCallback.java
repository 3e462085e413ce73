package ae.mivotro.idreesabkarMp3;

/**
 * Passes the track data loaded for an audio item on to the activity, and keeps the url
 * when the loader reports status -3 or -1.
 */
final class EpisodeTrackCallback implements TrackDataLoader.TrackCallback {
    
    // Fields .......................................................................................
    final Podcast32720 owner;
    final AudioItem item;
    
    // Constructor ..................................................................................
    EpisodeTrackCallback(Podcast32720 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    // Methods ......................................................................................
    @Override
    public void onTrackData(TrackData track) {
        // Passes the item this callback was created for, together with the loaded track data.
        owner.showTrackData(item, track);
    }
    @Override
    public void onTrackError(String url, int code) {
        // Only status codes -3 and -1 record the url in failedUrl. Any other code leaves failedUrl
        // as it was.
        if (code == -3 || code == -1) {
            owner.failedUrl = url;
        }
    }
}
