package com.quavero.ringtonesipongebob.mp3offline;

final class Audio358159$17
  implements InfoCallback
{
  final Audio358159 this$0;
  final AudioItem val$item;

  Audio358159$17(Audio358159 paramAudio358159, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio358159;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onInfoLoaded(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfoState();
    this.this$0.trackTitle = this.val$item.title;
    if (paramTrackInfo != null)
    {
      this.this$0.trackArtist = paramTrackInfo.artist;
      this.this$0.trackAlbum = paramTrackInfo.album;
      this.this$0.trackYear = paramTrackInfo.year;
    }
    else
    {
      // Without track info, artist, album and year are blanked so values from an earlier track do
      // not linger.
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    // Always cleared, because TrackInfo supplies no value for it.
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    this.this$0.resetTrackInfoView();
    // trackInfoReady is set before the refresh and showDialog so both see the filled-in fields.
    this.this$0.trackInfoReady = true;
    this.this$0.refreshTrackInfoView();
    this.this$0.showDialog(2);
  }
}
