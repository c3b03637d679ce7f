/*
 * Base class for the track info lookups, giving its subclasses two shared helpers. readTags turns
 * a prepared MediaMetadataRetriever into a TrackInfo or null. release frees the retriever without
 * letting its checked exception escape, so subclasses can call it in a finally block after
 * readTags.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info lookup, run off the main thread. A screen holds the running one as a TrackInfoTask
 * so that it can cancel it; a cancelled task delivers nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * Artist, album and year from the tags of the retriever's file, or null when it has none of
     * them.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a key the file lacks, which leaves that field null.
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A file with none of the three tags gives null rather than an empty TrackInfo, so callers
        // test only for null.
        if (info.artist == null && info.album == null && info.year == null) return null;
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release is declared to throw IOException; it is caught here so that a finally block
            // in a caller does not replace the result with an exception.
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free
        }
    }
}
