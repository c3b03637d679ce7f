package com.quavero.ringtonesipongebob.mp3offline;

/**
 * Hands a lookup result for one item to Audio358158. On error it only keeps the HTML and shows
 * nothing.
 */
final class Audio358158$16 implements LookupTask.ItemCallback
{
    final Audio358158 outer;
    final AudioItem item;

    Audio358158$16(Audio358158 audio, final AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public void onResult(final ItemResult result)
    {
        outer.showTrackInfo(item, result);
    }

    @Override
    public void onError(String html, int error)
    {
        // Keep the offending HTML for error codes -3 and -1
        if ( (error == -3) ||
             (error == -1) )
        {
            outer.lastBadHtml = html;
        }
    }
}
