/*
 * Holds one parsed status reading of a live stream, filled field by field by LookupTask.parse:
 * listener counts, the online flag, bitrate and current song. A single shared instance stands for
 * no reading at all.
 */
package com.quavero.ringtonesipongebob.mp3offline;

/**
 * One reading of a live stream's status page. empty() is the one result that stands for "no
 * reading"; the screens compare it by identity.
 */
public class ItemResult {
    private static final ItemResult EMPTY = new ItemResult();

    public int currentListeners;
    /**
     * 1 while the stream is online, 0 while it is offline.
     */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String nowPlaying = "";

    public static ItemResult empty() {
        return EMPTY;
    }

    /**
     * The song the stream is playing; empty, never null, when the page names none.
     */
    public String getNowPlaying() {
        return nowPlaying;
    }
}
