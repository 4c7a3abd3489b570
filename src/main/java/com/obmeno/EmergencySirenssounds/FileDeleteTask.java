package com.obmeno.EmergencySirenssounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and tells the callback whether it did.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Told on the main thread whether the file was deleted. */
    public interface DeleteCallback {
        void onDeleted(boolean isDeleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
