/*
 * Closes the progress dialog and clears the load task, then shows the activity's track info dialog
 * for an item, using only the item's own title and description.
 */
package ae.mivotro.idreesabkarMp3;

final class Podcast32721_ShowTrackInfoTask
  implements Runnable
{
  final Podcast32721 activity;
  final AudioItem item;

  Podcast32721_ShowTrackInfoTask(Podcast32721 activity, AudioItem item)
  {
 super();
    this.activity = activity;
    this.item = item;
   }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Podcast32721.PROGRESS_DIALOG_ID);
    this.activity.clearLoadTask();
    this.activity.clearInfoTrack();

    this.activity.trackInfoTitle = this.item.title;
    // Artist, album, year and Shoutcast are blanked so values left from an earlier track don't
    // show.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.resetInfoScroll();

    // showingTrackInfo is set before the track info dialog is shown.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Podcast32721.TRACK_INFO_DIALOG_ID);
  }
}
