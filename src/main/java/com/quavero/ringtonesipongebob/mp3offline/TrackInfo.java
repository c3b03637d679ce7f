/*
 * Holds the artist, album and year read from an audio file's tags.
 */
package com.quavero.ringtonesipongebob.mp3offline;

/**
 * The tags of an audio file that the track info dialog shows. A tag the file lacks is null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
