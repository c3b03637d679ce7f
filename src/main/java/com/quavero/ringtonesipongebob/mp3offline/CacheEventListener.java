package com.quavero.ringtonesipongebob.mp3offline;

/**
 * Marks a class that takes part in the audio cache's events. AudioCacheService is one; the
 * events themselves travel as local broadcasts, so the interface declares no methods.
 */
public interface CacheEventListener {
}
