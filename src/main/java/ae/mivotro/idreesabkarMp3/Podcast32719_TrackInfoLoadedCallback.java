package ae.mivotro.idreesabkarMp3;

/**
 * Shows the track info dialog once the track info has been loaded.
 */
final class Podcast32719_TrackInfoLoadedCallback implements InfoCallback {

    final Podcast32719 podcast;

    final AudioItem item;

    /**
     * @param podcast   the activity.
     * @param item      the track item.
     */
    Podcast32719_TrackInfoLoadedCallback(Podcast32719 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed and the lookup task cleared before any field is set or dialog 2
        // is shown.
        podcast.removeDialog(3);
        podcast.clearTrackInfoTask();

        podcast.trackInfoTitle = item.title;

        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        }
        else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }

        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        podcast.resetTrackInfoScroll();

        podcast.showingTrackInfo = true;
        podcast.clearTrackInfoItem();
        podcast.showDialog(2);
    }
}
