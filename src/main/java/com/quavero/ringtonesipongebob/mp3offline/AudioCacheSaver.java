/*
 * Saves a cache map on request while the service runs in the foreground. onStartCommand first
 * posts the ongoing notification, then hands a SaveTask to run. The task calls save in the
 * background and sends the outcome with broadcast on the main thread. Any exception from save ends
 * in the same ERROR broadcast as a missing map, and each task finishes by calling finished with
 * itself.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

/**
 * A foreground service that writes the map AudioCacheService.getCache(FILENAME) to the map file
 * FILENAME in the app's files. It broadcasts SAVED, ERROR (no such map, or the write failed) or
 * CANCELLED (the service was destroyed first), each with the request's extras.
 */
public class AudioCacheSaver extends CacheFileService {
    private static final String EXTRA_FILENAME = "com.quavero.ringtonesipongebob.mp3offline.extra.FILENAME";

    private final int notificationId;

    public AudioCacheSaver() {
        this("com.quavero.ringtonesipongebob.mp3offline.AudioCacheSaver.broadcast.", 358101);
    }

    /**
     * Package-private, so the same save flow can run under another broadcast prefix and
     * notification id.
     */
    AudioCacheSaver(String broadcastPrefix, int notificationId) {
        super(broadcastPrefix);
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so this must come first. The channel is the one
        // AudioCacheService creates.
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
        run(new SaveTask(intent));
        return START_NOT_STICKY;
    }

    /** Writes the request's map file, off the main thread; false when there is no map to write. */
    boolean save(Intent request) throws Exception {
        String filename = request.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Nothing is written when no map is registered under that name, so an existing file keeps
        // its old content.
        if (map == null) return false;
        map.write(this, filename);
        return true;
    }

    /** The result tells whether the file was written. */
    private class SaveTask extends AsyncTask<Void, Void, Boolean> {
        private final Intent request;

        SaveTask(Intent request) {
            this.request = request;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return save(request);
            }
            catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            broadcast(saved ? "SAVED" : "ERROR", request);
            finished(this);
        }

        @Override
        protected void onCancelled(Boolean saved) {
            // Sent even when save had already written the file, because the saved value is not
            // checked here.
            broadcast("CANCELLED", request);
            finished(this);
        }
    }
}
