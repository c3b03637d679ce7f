package com.quavero.ringtonesipongebob.mp3offline;

final class Audio358159$16
  implements LookupTask.ItemCallback
{
  final Audio358159 this$0;
  final AudioItem val$item;

  Audio358159$16(Audio358159 paramAudio358159, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio358159;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the message in lastBadHtml. Every other code is ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastBadHtml = paramString;
  }

  @Override
  public final void onItemResolved(ItemResult paramItemResult)
  {
    // Uses the item captured when this callback was created, not whichever item is current now.
    this.this$0.showTrackInfo(this.val$item, paramItemResult);
  }
}
