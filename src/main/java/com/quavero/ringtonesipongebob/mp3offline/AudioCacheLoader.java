/*
 * Loads a saved cache map off the main thread each time the service is started and hands it to
 * AudioCacheService. onStartCommand wraps the intent in a LoadTask and passes it to run. The task
 * reads the file in doInBackground and sends FILE_NOT_FOUND or ERROR from there on failure; on
 * success, onPostExecute publishes the map on the main thread and sends LOADED. Every task ends by
 * calling finished with itself, whichever way it ends.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import android.content.Intent;
import android.os.AsyncTask;

import java.io.FileNotFoundException;

/**
 * Reads the map file FILENAME from the app's files and publishes the map with
 * AudioCacheService.putCache before it broadcasts LOADED. FILE_NOT_FOUND, ERROR and CANCELLED (the
 * service was destroyed first) publish nothing. Every broadcast carries the request's extras, so
 * FILENAME and MERGE_AND_DELETE go back to AudioCacheService.
 */
public class AudioCacheLoader extends CacheFileService {
    private static final String EXTRA_FILENAME = "com.quavero.ringtonesipongebob.mp3offline.extra.FILENAME";

    public AudioCacheLoader() {
        super("com.quavero.ringtonesipongebob.mp3offline.AudioCacheLoader.broadcast.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        run(new LoadTask(intent));
        // START_NOT_STICKY means a killed process does not restart the service to repeat the load.
        return START_NOT_STICKY;
    }

    /** The result is the loaded map, or null after FILE_NOT_FOUND or ERROR was sent. */
    private class LoadTask extends AsyncTask<Void, Void, AudioCacheMap> {
        private final Intent request;

        LoadTask(Intent request) {
            this.request = request;
        }

        @Override
        protected AudioCacheMap doInBackground(Void... params) {
            try {
                return AudioCacheMap.read(AudioCacheLoader.this, request.getStringExtra(EXTRA_FILENAME));
            }
            catch (FileNotFoundException e) {
                broadcast("FILE_NOT_FOUND", request);
            }
            catch (Exception e) {
                broadcast("ERROR", request);
            }
            // A null result tells both callbacks that a failure broadcast was already sent, so
            // neither sends a second one.
            return null;
        }

        @Override
        protected void onPostExecute(AudioCacheMap map) {
            if (map != null) {
                AudioCacheService.putCache(request.getStringExtra(EXTRA_FILENAME), map);
                broadcast("LOADED", request);
            }
            finished(this);
        }

        @Override
        protected void onCancelled(AudioCacheMap map) {
            if (map != null) broadcast("CANCELLED", request);
            finished(this);
        }
    }
}
