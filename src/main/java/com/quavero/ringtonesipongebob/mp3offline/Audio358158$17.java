package com.quavero.ringtonesipongebob.mp3offline;

/**
 * Fills the track labels for one item and shows dialog 2. Title and description come from the
 * item. A null info blanks artist, album and year.
 */
final class Audio358158$17 implements InfoCallback
{
    final Audio358158 outer;
    final AudioItem item;

    Audio358158$17(Audio358158 audio, final AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public void onInfo(TrackInfo info)
    {
        // Close the progress indicator
        outer.removeDialog(3);

        // Update the dynamic labels of the currently playing track
        outer.resetTrackInfoState();
        outer.trackTitle = item.title;
        if (info != null)
        {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackYear = info.year;
        }
        else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        // The shoutcast label is always blank for lookup results.
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.updateTrackInfoLabels();

        // Update the onscreen dialog box display
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoBinding();
        outer.showDialog(2);
    }
}
