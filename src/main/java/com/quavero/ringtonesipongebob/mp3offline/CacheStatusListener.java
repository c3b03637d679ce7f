/*
 * One callback, given the url that changed and its new state.
 */
package com.quavero.ringtonesipongebob.mp3offline;

/**
 * Told by an AudioCacheMap when the state of one of its urls changes.
 */
public interface CacheStatusListener {
    void onStatusChanged(String url, CacheItem.CacheState status);
}
