/*
 * A set of live tasks ties the service's life to its work: run adds a task and executes it,
 * finished removes it and stops the service once none are left, and onDestroy cancels the rest.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Set;

/**
 * What the services that read and write the map files share: AudioCacheLoader, AudioCacheSaver
 * and its subclass AudioCacheUpdater. Each request is one task on AsyncTask's serial executor,
 * which keeps the loads, saves and updates of the map files in order. Destroying the service
 * cancels its tasks, and the service stops when its last task is done. Every broadcast carries
 * the request's extras.
 */
abstract class CacheFileService extends Service {
    private final String broadcastPrefix;
    private final Set<AsyncTask<Void, ?, ?>> tasks = new HashSet<>();

    CacheFileService(String broadcastPrefix) {
        this.broadcastPrefix = broadcastPrefix;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // cancel(false) does not interrupt a running doInBackground; the task can check
        // isCancelled, and onCancelled runs instead of onPostExecute.
        for (AsyncTask<Void, ?, ?> task : tasks) task.cancel(false);
        super.onDestroy();
    }

    void run(AsyncTask<Void, ?, ?> task) {
        tasks.add(task);
        task.execute();
    }

    void broadcast(String name, Intent request) {
        Intent intent = new Intent(broadcastPrefix + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras ride along, so a receiver can match the reply to its request.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    void finished(AsyncTask<Void, ?, ?> task) {
        tasks.remove(task);
        // remove ignores a task not in the set, so finishing one twice does no harm.
        if (tasks.isEmpty()) {
            stopForeground(true);
            stopSelf();
        }
    }
}
