package com.quavero.ringtonesipongebob.mp3offline;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads the map file FILENAME from the app's files and publishes the map with
 * AudioCacheService.putCache before it broadcasts LOADED. FILE_NOT_FOUND, ERROR and CANCELLED (the
 * service was destroyed first) publish nothing. Every broadcast carries the request's extras, so
 * FILENAME and MERGE_AND_DELETE go back to AudioCacheService.
 */
public class AudioCacheLoader extends Service {
    private static final String BROADCAST = "com.quavero.ringtonesipongebob.mp3offline.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.quavero.ringtonesipongebob.mp3offline.extra.FILENAME";

    private final Set<LoadTask> tasks = new HashSet<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LoadTask task = new LoadTask(intent);
        tasks.add(task);
        // The serial executor keeps loads, saves and updates of the map files in order
        task.execute();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (LoadTask task : tasks) task.cancel(false);
        super.onDestroy();
    }

    private void broadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void finished(LoadTask task) {
        tasks.remove(task);
        if (tasks.isEmpty()) stopSelf();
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
                InputStream in = openFileInput(request.getStringExtra(EXTRA_FILENAME));
                try {
                    return AudioCacheMap.read(in);
                }
                finally {
                    in.close();
                }
            }
            catch (FileNotFoundException e) {
                broadcast("FILE_NOT_FOUND", request);
            }
            catch (Exception e) {
                broadcast("ERROR", request);
            }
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
