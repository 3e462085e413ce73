package ae.mivotro.idreesabkarMp3;

/**
 * Fills the activity's track info from the loaded info, or with empty texts when there is none,
 * and shows the track info dialog.
 */
final class TrackInfoLoadedCallback implements InfoCallback {
    
    // Fields .......................................................................................
    final Podcast32720 owner;
    final AudioItem item;
    
    // Constructor ..................................................................................
    TrackInfoLoadedCallback(Podcast32720 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    // Methods ......................................................................................
    @Override
    public void onInfoLoaded(TrackInfo track) {
        // Dialog 3 is removed and the pending request cleared before dialog 2 is shown.
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        owner.infoTitle = item.title;
        // A null track gives empty strings instead of nulls for artist, album and genre. The
        // comment is always cleared.
        if (track != null) {
            owner.infoArtist = track.artist;
            owner.infoAlbum = track.album;
            owner.infoGenre = track.year;
        }
        else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoUrl = item.url;
        // The views are updated only after every info field is set, and the flag is set before the
        // dialog is shown.
        owner.updateTrackInfoViews();
        owner.trackInfoDialogShown = true;
        owner.refreshTrackInfoState();
        owner.showDialog(2);
    }
}
