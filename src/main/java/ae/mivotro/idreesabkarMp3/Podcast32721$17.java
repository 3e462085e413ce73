package ae.mivotro.idreesabkarMp3;

final class Podcast32721$17
  implements Runnable
{
  final Podcast32721 this$0;
  final AudioItem val$item;

  Podcast32721$17(Podcast32721 this$0, AudioItem paramAudioItem)
  {
 super();
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
   }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.clearLoadTask();
    this.this$0.clearInfoTrack();

    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.resetInfoScroll();

    // showingTrackInfo is set before showDialog(2) is called.
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
