/*
 * On the owning activity, removes dialog 3, clears and refreshes the track info request, then
 * fills the info fields with only the audio item's title and url, using empty texts for the other
 * fields. Dialog 2 is then shown.
 */
package ae.mivotro.idreesabkarMp3;

/**
 * Shows the track info dialog with only the audio item's own title and url.
 */
final class ShowTrackInfoTask implements Runnable {
    
    // Fields .......................................................................................
    final Podcast32720 owner;
    final AudioItem item;
    
    // Constructor ..................................................................................
    ShowTrackInfoTask(Podcast32720 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    // Methods ......................................................................................
    @Override
    public void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        owner.refreshTrackInfoState();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoUrl = item.url;
        // The views are updated after every field is set, so the dialog shows this item's values
        // and not those of an earlier track.
        owner.updateTrackInfoViews();
        owner.trackInfoDialogShown = true;
        owner.showDialog(2);
    }
}
