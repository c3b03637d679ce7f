package com.quavero.ringtonesipongebob.mp3offline;

import android.widget.Toast;

/**
 * Failure path: closes the progress dialog and shows a long toast. The labels are left alone.
 */
final class Audio358158$19 implements Runnable
{
    final Audio358158 outer;

    Audio358158$19(Audio358158 audio)
    {
        outer = audio;
    }

    @Override
    public void run()
    {
        // Close the progress indicator
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
