package com.quavero.ringtonesipongebob.mp3offline;

/**
 * Hands a lookup result for one item to Audio358156. On error it only stores the HTML and shows
 * nothing.
 */
final class Audio358156$16 implements LookupTask.ItemCallback
{
    final Audio358156 outer;
    final AudioItem item;

    Audio358156$16(Audio358156 audio358156, final AudioItem audioItem)
    {
        outer = audio358156;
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
