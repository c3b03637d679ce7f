package com.quavero.ringtonesipongebob.mp3offline;

/**
 * Shows track info with no lookup data: only the title and description come from the item. The
 * binding refresh runs before the fields are set.
 */
final class Audio358158$18 implements Runnable
{
    final Audio358158 outer;
    final AudioItem item;

    Audio358158$18(Audio358158 audio, final AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public void run()
    {
        // Close the progress indicator
        outer.removeDialog(3);

        // Update the dynamic labels of the currently playing track
        outer.resetTrackInfoState();
        outer.refreshTrackInfoBinding();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.updateTrackInfoLabels();

        // Update the onscreen dialog box display
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
