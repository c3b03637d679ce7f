package com.quavero.ringtonesipongebob.mp3offline;

import android.widget.Toast;

/**
 * Failure path: closes the progress dialog and shows a long toast. No labels change.
 */
final class Audio358156$19 implements Runnable
{
    final Audio358156 outer;

    Audio358156$19(Audio358156 audio358156)
    {
        outer = audio358156;
    }

    @Override
    public void run()
    {
        // Close the progress indicator
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
