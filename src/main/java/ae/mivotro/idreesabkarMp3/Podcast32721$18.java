package ae.mivotro.idreesabkarMp3;

import android.widget.Toast;

final class Podcast32721$18
  implements Runnable
{
  final Podcast32721 this$0;

  Podcast32721$18(Podcast32721 this$0)
  {
 super();
    this.this$0 = this$0;
   }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
