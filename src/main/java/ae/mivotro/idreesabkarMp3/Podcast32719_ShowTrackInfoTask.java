package ae.mivotro.idreesabkarMp3;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Podcast32719_ShowTrackInfoTask implements Runnable {

    final Podcast32719 podcast;

    final AudioItem item;

    /**
     * @param podcast   the activity.
     * @param item      the track item.
     */
    Podcast32719_ShowTrackInfoTask(Podcast32719 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same fields as onInfoLoaded with a null TrackInfo, but clearTrackInfoItem runs before
        // the fields are set.
        podcast.removeDialog(3);
        podcast.clearTrackInfoTask();
        podcast.clearTrackInfoItem();

        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.resetTrackInfoScroll();

        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
