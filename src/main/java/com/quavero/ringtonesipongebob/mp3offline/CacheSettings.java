/*
 * Both switches are fixed to true, and the private constructor keeps the class from being
 * instantiated.
 */
package com.quavero.ringtonesipongebob.mp3offline;

/**
 * The app's cache settings: audio files may be cached, and queued downloads run.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isDownloadEnabled() {
        return true;
    }
}
