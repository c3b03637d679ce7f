/*
 * A mutable record with public fields and no logic; empty() gives one with an empty url.
 */
package com.quavero.ringtonesipongebob.mp3offline;

/**
 * The cache record of one audio url: where its file is, how far it got and whether it is saved.
 */
public class CacheItem {
    public enum CacheState {
        /**
         * Covers download steps (QUEUED to ERROR) and playback (PLAYING to STOPPED); every new
         * item starts at NONE.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The url the item is kept under in its AudioCacheMap. */
    public String fileName;
    /** The cached file, or "" while there is none. */
    public String path = "";
    public CacheState state = CacheState.NONE;
    public int progress;
    /** True once the file at path holds the whole download. */
    public boolean saved;

    public CacheItem(String fileName) {
        this.fileName = fileName;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
