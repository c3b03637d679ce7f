/*
 * onStartCommand keys each DownloadTask by its FROM_URI, so a request for a url already
 * downloading is ignored. Tasks run side by side; each sends DOWNLOADING, throttled PROGRESS and
 * then DOWNLOADED, ERROR or CANCELLED, and on ending removes itself through finished, which stops
 * the service once none are left. A failed or cancelled download deletes the file at TO_PATH.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one task per url, and reports through local
 * broadcasts. Every broadcast carries all extras of the request that started the download, so
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT go back to AudioCacheService. The CANCEL
 * action stops the running download of FROM_URI.
 */
public class FileDownloader extends Service {
    private static final String ACTION_CANCEL = "com.quavero.ringtonesipongebob.mp3offline.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.quavero.ringtonesipongebob.mp3offline.FileDownloader.broadcast.";
    private static final String EXTRA = "com.quavero.ringtonesipongebob.mp3offline.extra.";
    // Least time between two PROGRESS broadcasts, besides the last one
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Used only on the main thread: onStartCommand, onPostExecute and onCancelled all run there.
     */
    private final Map<String, DownloadTask> downloads = new HashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            DownloadTask task = downloads.get(url);
            // A CANCEL for a url that is not downloading does nothing.
            if (task != null) task.stop();
        }
        else if (url != null && url.length() > 0 && !downloads.containsKey(url)) {
            DownloadTask task = new DownloadTask(intent);
            downloads.put(url, task);
            // The thread pool lets downloads overlap, unlike the serial executor of the cache file
            // services.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // stopSelf(startId) stops only if no later start has come in, so a request that began
        // nothing ends the service only when no download runs.
        if (downloads.isEmpty()) stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (DownloadTask task : downloads.values()) task.stop();
        super.onDestroy();
    }

    private void finished(DownloadTask task) {
        downloads.remove(task.request.getStringExtra(EXTRA + "FROM_URI"));
        if (downloads.isEmpty()) stopSelf();
    }

    private Intent broadcastIntent(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    /**
     * Returns null when the file is complete, or else the error message. A cancelled download
     * ends in onCancelled.
     */
    private class DownloadTask extends AsyncTask<Void, Void, String> {
        final Intent request;
        private final File file;
        /**
         * Written on the worker thread and read by stop on the main thread.
         */
        private volatile HttpURLConnection connection;

        DownloadTask(Intent request) {
            this.request = request;
            this.file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        }

        /** Cancels the task and closes its connection, which ends a read that is waiting. */
        void stop() {
            // cancel(false) does not interrupt the thread; disconnecting makes a blocked read
            // throw, and since the task is cancelled, onCancelled runs instead of onPostExecute.
            cancel(false);
            HttpURLConnection open = connection;
            if (open != null) open.disconnect();
        }

        @Override
        protected String doInBackground(Void... params) {
            LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(FileDownloader.this);
            try {
                connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) connection.setRequestProperty("Accept", accept);
                // openConnection has not connected yet, so a stop before this point ends the task
                // without sending the request.
                if (isCancelled()) return null;

                int code = connection.getResponseCode();
                // Example: a 404 reply gives the error text HTTP 404.
                if (code < 200 || code > 299) return "HTTP " + code;
                String type = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (type != null && refused != null) {
                    // Example: Audio/MPEG; charset=x becomes audio/mpeg, which is matched against
                    // the list as given, so the list needs lowercase entries.
                    String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                    if (refused.contains(mimeType)) return "Unacceptable content type " + mimeType;
                }

                broadcaster.sendBroadcast(broadcastIntent("DOWNLOADING", request));
                // getContentLength answers -1 for an unknown length or one beyond int range; the
                // clamp turns that into TOTAL_BYTES 0.
                long total = Math.max(connection.getContentLength(), 0);
                long done = 0;
                long lastProgress = 0;
                file.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // isCancelled is checked before every read, so a cancel stops writing after at
                    // most one more buffer.
                    while (!isCancelled() && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        done += count;
                        long now = System.currentTimeMillis();
                        // lastProgress starts at 0, so the first read always reports; after that
                        // at most one PROGRESS goes out per interval.
                        if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                            lastProgress = now;
                            broadcaster.sendBroadcast(progressIntent(done, total));
                        }
                    }
                }
                finally {
                    // Both streams close whether the loop ends by finishing, by cancel or by an
                    // exception.
                    out.close();
                    in.close();
                }
                // A last PROGRESS with the final count, since the throttled ones may lag behind
                // it.
                if (!isCancelled()) broadcaster.sendBroadcast(progressIntent(done, total));
                return null;
            }
            catch (IOException e) {
                // The exception text becomes the error message; after a stop the task is
                // cancelled, so that message is never broadcast.
                return e.toString();
            }
            finally {
                if (connection != null) connection.disconnect();
            }
        }

        private Intent progressIntent(long done, long total) {
            Intent intent = broadcastIntent("PROGRESS", request);
            intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
            intent.putExtra(EXTRA + "TOTAL_BYTES", total);
            return intent;
        }

        @Override
        protected void onPostExecute(String error) {
            Intent intent;
            if (error == null) {
                intent = broadcastIntent("DOWNLOADED", request);
            }
            else {
                // No partial file is left at TO_PATH after an error.
                file.delete();
                intent = broadcastIntent("ERROR", request);
                intent.putExtra(EXTRA + "ERROR_MESSAGE", error);
            }
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
            // finished comes after the broadcast, so a stopping service has already sent the
            // outcome.
            finished(this);
        }

        @Override
        protected void onCancelled(String error) {
            file.delete();
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(broadcastIntent("CANCELLED", request));
            finished(this);
        }
    }
}
