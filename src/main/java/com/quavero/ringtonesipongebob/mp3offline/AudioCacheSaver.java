package com.quavero.ringtonesipongebob.mp3offline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * A foreground service that writes the map AudioCacheService.getCache(FILENAME) to the map file
 * FILENAME in the app's files. It broadcasts SAVED, ERROR (no such map, or the write failed) or
 * CANCELLED (the service was destroyed first), each with FILENAME.
 */
public class AudioCacheSaver extends Service {
    private static final String BROADCAST = "com.quavero.ringtonesipongebob.mp3offline.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.quavero.ringtonesipongebob.mp3offline.extra.FILENAME";
    private static final int NOTIFICATION_ID = 358101;

    private final Set<SaveTask> tasks = new HashSet<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so this must come first. The channel is the one
        // AudioCacheService creates.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
        SaveTask task = new SaveTask(intent.getStringExtra(EXTRA_FILENAME));
        tasks.add(task);
        // The serial executor keeps loads, saves and updates of the map files in order
        task.execute();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (SaveTask task : tasks) task.cancel(false);
        super.onDestroy();
    }

    private void broadcast(String name, String filename) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void finished(SaveTask task) {
        tasks.remove(task);
        if (tasks.isEmpty()) {
            stopForeground(true);
            stopSelf();
        }
    }

    /** The result tells whether the file was written. */
    private class SaveTask extends AsyncTask<Void, Void, Boolean> {
        private final String filename;

        SaveTask(String filename) {
            this.filename = filename;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) return false;
            try {
                OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    map.write(out);
                }
                finally {
                    out.close();
                }
                return true;
            }
            catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            broadcast(saved ? "SAVED" : "ERROR", filename);
            finished(this);
        }

        @Override
        protected void onCancelled(Boolean saved) {
            broadcast("CANCELLED", filename);
            finished(this);
        }
    }
}
