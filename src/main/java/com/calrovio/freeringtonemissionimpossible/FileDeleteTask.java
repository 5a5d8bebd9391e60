/*
 * Runs File.delete on a background thread for the first path given to execute, then passes the
 * result to the callback on the main thread.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports back on it. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; any further paths are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onComplete(deleted);
    }
}
