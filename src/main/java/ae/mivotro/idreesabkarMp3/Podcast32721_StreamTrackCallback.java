package ae.mivotro.idreesabkarMp3;

/**
 * Keeps the item the URL check was started for, so the result can be paired with it.
 */
final class Podcast32721_StreamTrackCallback implements TrackDataLoader.TrackCallback
{
  final Podcast32721 activity;
  final AudioItem item;

Podcast32721_StreamTrackCallback(Podcast32721 activity, AudioItem item)
  {
 super();
    this.activity = activity;
    this.item = item;
   }

  @Override
  public final void onTrackData(TrackData track)
  {
    this.activity.showTrackInfo(this.item, track);
  }

  @Override
  public final void onTrackError(String url, int errorCode)
  {
    // Only error codes -3 and -1 keep the URL in lastBadUrl. Other codes are ignored.
    if (errorCode == -3 || errorCode == -1)
    {
      this.activity.lastBadUrl = url;
    }
  }
}
