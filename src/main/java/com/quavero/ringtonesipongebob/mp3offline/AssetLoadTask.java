package com.quavero.ringtonesipongebob.mp3offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled file, given as the AssetFileDescriptor of an uncompressed asset, and
 * hands them to the callback. The descriptor is closed afterwards.
 */
public class AssetLoadTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final InfoCallback callback;

    public AssetLoadTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not a file the retriever can read: there are no tags to show
            return null;
        } finally {
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // Already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onInfo(info);
    }
}
