/*
 * The paths are the execute arguments; onPostExecute passes the combined result to the callback.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on the main thread whether all of them
 * are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that could not be deleted but no longer exists still counts as gone; one
            // survivor makes the result false, yet the loop still tries the rest.
            if (!file.delete() && file.exists()) success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
