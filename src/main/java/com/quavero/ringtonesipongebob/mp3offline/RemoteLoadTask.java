/*
 * Looks up a web audio file's artist, album and year on AsyncTask's background thread. The result,
 * or null, goes to an InfoCallback on the main thread. doInBackground opens the address with
 * MediaMetadataRetriever, reads the tags through the shared readTags and releases the retriever on
 * every path. onPostExecute then delivers the result.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on the web, given by its http address, and hands them to the
 * callback.
 */
public class RemoteLoadTask extends TrackInfoTask<String, TrackInfo> {
    private final InfoCallback callback;

    public RemoteLoadTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // A fresh retriever is made for each call. Only the first argument is read, so any further
        // addresses given to execute are ignored.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The variant with headers is the one that takes a web address
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            // readTags gives null when the file carries none of the three tags, so the callback
            // gets the same null as it does for a failure.
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreachable or not audio: there are no tags to show
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // onPostExecute runs on the main thread, so the callback may touch views directly.
        callback.onInfo(info);
    }
}
