package com.quavero.ringtonesipongebob.mp3offline;

import android.widget.Toast;

final class Audio358159$19
  implements Runnable
{
  final Audio358159 this$0;

  Audio358159$19(Audio358159 paramAudio358159)
  {
    this.this$0 = paramAudio358159;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is dismissed before the message appears.
    this.this$0.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
