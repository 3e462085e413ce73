package ae.mivotro.idreesabkarMp3;

final class Podcast32721_TrackInfoLoadedCallback implements InfoCallback
{
  final Podcast32721 activity;
  final AudioItem item;

Podcast32721_TrackInfoLoadedCallback(Podcast32721 activity, AudioItem item)
  {
 super();
    this.activity = activity;
    this.item = item;
   }

  @Override
  public final void onInfoLoaded(TrackInfo trackInfo)
  {
    // The progress dialog is removed before the track info dialog is shown, so the two never appear together.
    this.activity.removeDialog(Podcast32721.PROGRESS_DIALOG_ID);
    this.activity.clearLoadTask();
    this.activity.trackInfoTitle = this.item.title;
    // Without track info, artist, album and year are blanked so the previous track's values don't
    // show. Title and description always come from the item.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.resetInfoScroll();
    // showingTrackInfo is set before the track info dialog is shown.
    this.activity.showingTrackInfo = true;
    this.activity.clearInfoTrack();
    this.activity.showDialog(Podcast32721.TRACK_INFO_DIALOG_ID);
  }
}
