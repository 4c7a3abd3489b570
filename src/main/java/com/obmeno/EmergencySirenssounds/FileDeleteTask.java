package com.obmeno.EmergencySirenssounds;
import android.os.AsyncTask;
/** SKELETON (compile only; the cache helper replaces it). */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback { void onDeleted(boolean isDeleted); }
    FileDeleteTask(DeleteCallback callback) {}
    @Override protected Boolean doInBackground(String... paths) { return false; }
}
