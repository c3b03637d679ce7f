package com.quavero.ringtonesipongebob.mp3offline;

/**
 * Receives, on the main thread, the tags that AssetLoadTask or RemoteLoadTask read.
 */
public interface InfoCallback {
    /**
     * info is null when the file could not be read or has none of the tags.
     */
    void onInfo(TrackInfo info);
}
