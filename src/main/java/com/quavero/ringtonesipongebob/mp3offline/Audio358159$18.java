package com.quavero.ringtonesipongebob.mp3offline;

final class Audio358159$18
  implements Runnable
{
  final Audio358159 this$0;
  final AudioItem val$item;

  Audio358159$18(Audio358159 paramAudio358159, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio358159;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // This is the fallback without a lookup: title and description come from the item and every
    // other field is blank.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfoState();
    this.this$0.refreshTrackInfoView();
    this.this$0.trackTitle = this.val$item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    this.this$0.resetTrackInfoView();
    // Set before showDialog(2) so the dialog opens with the fields already filled.
    this.this$0.trackInfoReady = true;
    this.this$0.showDialog(2);
  }
}
