package com.quavero.ringtonesipongebob.mp3offline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * A foreground service that records a finished download in a cache file other than the current
 * one. SET_DOWNLOADED takes the map of AUDIO_CACHE_FILENAME (the one in memory, else the map file,
 * else a new map), marks KEY as downloaded and saved at PATH, and writes the map file back. It
 * broadcasts SAVED, ERROR or CANCELLED (the service was destroyed first) with the request's
 * extras, among them KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends Service {
    private static final String ACTION_SET_DOWNLOADED = "com.quavero.ringtonesipongebob.mp3offline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.quavero.ringtonesipongebob.mp3offline.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.quavero.ringtonesipongebob.mp3offline.extra.";
    private static final int NOTIFICATION_ID = 358102;

    private final Set<UpdateTask> tasks = new HashSet<>();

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
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            UpdateTask task = new UpdateTask(intent);
            tasks.add(task);
            // The serial executor keeps loads, saves and updates of the map files in order
            task.execute();
        }
        else if (tasks.isEmpty()) {
            stopForeground(true);
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (UpdateTask task : tasks) task.cancel(false);
        super.onDestroy();
    }

    private void broadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void finished(UpdateTask task) {
        tasks.remove(task);
        if (tasks.isEmpty()) {
            stopForeground(true);
            stopSelf();
        }
    }

    /** The result tells whether the map file was written. */
    private class UpdateTask extends AsyncTask<Void, Void, Boolean> {
        private final Intent request;

        UpdateTask(Intent request) {
            this.request = request;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
            String url = request.getStringExtra(EXTRA + "KEY");
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    try {
                        InputStream in = openFileInput(filename);
                        try {
                            map = AudioCacheMap.read(in);
                        }
                        finally {
                            in.close();
                        }
                    }
                    catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setPath(url, request.getStringExtra(EXTRA + "PATH"));
                map.setSaved(url, true);
                map.setStatus(url, CacheItem.CacheState.DOWNLOADED);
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
            broadcast(saved ? "SAVED" : "ERROR", request);
            finished(this);
        }

        @Override
        protected void onCancelled(Boolean saved) {
            broadcast("CANCELLED", request);
            finished(this);
        }
    }
}
