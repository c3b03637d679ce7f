package com.quavero.ringtonesipongebob.mp3offline;

/**
 * Fills the track info labels for one item and shows dialog 2. Title and description always come
 * from the item. A null info blanks artist, album and year.
 */
final class Audio358156$17 implements InfoCallback
{
    final Audio358156 outer;
    final AudioItem item;

    Audio358156$17(Audio358156 audio358156, final AudioItem audioItem)
    {
        outer = audio358156;
        item = audioItem;
    }

    @Override
    public void onInfo(TrackInfo info)
    {
        // Close the progress indicator
        outer.removeDialog(3);

        // Update the dynamic labels of the currently playing track
        outer.resetTrackInfoState();
        outer.trackInfoTitle = item.title;
        if (info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast label is always blank for lookup results.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoLabels();

        // Update the onscreen dialog box display
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoBinding();
        outer.showDialog(2);
    }
}
