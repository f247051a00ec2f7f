/*
 * Deletes one file on AsyncTask's background thread. It hands true or false to the callback on the
 * main thread, in onPostExecute.
 */
package com.evdenix.lagublackpinkoffline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports the result on it. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete returns false for a missing file or a failed delete.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread, so the callback may touch views directly.
        callback.onComplete(result);
    }
}
