package com.quavero.ringtonesipongebob.mp3offline;

/**
 * Shows track info without lookup data: only the title and description come from the item. Here
 * the binding refresh runs before the fields are set.
 */
final class Audio358156$18 implements Runnable
{
    final Audio358156 outer;
    final AudioItem item;

    Audio358156$18(Audio358156 audio358156, final AudioItem audioItem)
    {
        outer = audio358156;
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
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoLabels();

        // Update the onscreen dialog box display
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
