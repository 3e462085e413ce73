/*
 * Closes the progress dialog and tells the user, in a long toast, that the track info could not be
 * got.
 */
package ae.mivotro.idreesabkarMp3;

import android.widget.Toast;

final class Podcast32721_TrackInfoFailedTask
  implements Runnable
{
  final Podcast32721 activity;

  Podcast32721_TrackInfoFailedTask(Podcast32721 activity)
  {
 super();
    this.activity = activity;
   }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Podcast32721.PROGRESS_DIALOG_ID);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
