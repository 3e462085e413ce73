package ae.mivotro.idreesabkarMp3;

/**
 * Keeps the item the URL check was started for, so the result can be paired with it.
 */
final class Podcast32721$15 implements TrackDataLoader.TrackCallback
{
  final Podcast32721 this$0;
  final AudioItem val$item;

Podcast32721$15(Podcast32721 this$0, AudioItem paramAudioItem)
  {
 super();
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
   }

  @Override
  public final void onTrackData(TrackData track)
  {
    this.this$0.showTrackInfo(this.val$item, track);
  }

  @Override
  public final void onTrackError(String badHtml, int errorCode)
  {
    // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Other codes are ignored.
    if (errorCode == -3 || errorCode == -1)
    {
      this.this$0.lastBadHtml = badHtml;
    }
  }
}
