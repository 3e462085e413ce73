package ae.mivotro.idreesabkarMp3;

/**
 * Receives the track data for an item.
 */
final class Podcast32719_StreamTrackCallback implements TrackDataLoader.TrackCallback {

    final Podcast32719 podcast;

    final AudioItem item;

    /**
     * @param podcast   the activity.
     * @param item      the track item.
     */
    Podcast32719_StreamTrackCallback(Podcast32719 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackData(TrackData trackData) {
        podcast.showTrackInfo(item, trackData);
    }

    @Override
    public final void onTrackError(String url, int code) {
        // Only codes -3 and -1 store the url in lastBadUrl. Every other error code is
        // ignored.
        if (code == -3 || code == -1) {
            podcast.lastBadUrl = url;
        }
    }
}
