/*
 * Overrides the save step of AudioCacheSaver so that one url of a named map file is recorded as a
 * finished, saved download, and the whole map file is written back.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * A foreground service that records a finished download in a cache file other than the current
 * one. Its one action, SET_DOWNLOADED, takes the map of AUDIO_CACHE_FILENAME (the one in memory,
 * else the map file, else a new map), marks KEY as downloaded and saved at PATH, and writes the
 * map file back. Like AudioCacheSaver it broadcasts SAVED, ERROR or CANCELLED (the service was
 * destroyed first) with the request's extras, among them KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    private static final String EXTRA = "com.quavero.ringtonesipongebob.mp3offline.extra.";

    public AudioCacheUpdater() {
        super("com.quavero.ringtonesipongebob.mp3offline.AudioCacheUpdater.broadcast.", 358102);
    }

    @Override
    boolean save(Intent request) throws Exception {
        String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String url = request.getStringExtra(EXTRA + "KEY");
        // A map that AudioCacheService already holds is changed in place; the map file is read
        // only when it returns null.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            try {
                map = AudioCacheMap.read(this, filename);
            }
            catch (FileNotFoundException e) {
                // A missing map file starts an empty map, so the first update creates the file;
                // any other read failure leaves save as an exception.
                map = new AudioCacheMap(null);
            }
        }
        map.setPath(url, request.getStringExtra(EXTRA + "PATH"));
        map.setSaved(url, true);
        map.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        map.write(this, filename);
        return true;
    }
}
