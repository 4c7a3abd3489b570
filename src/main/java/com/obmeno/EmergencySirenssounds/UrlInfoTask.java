/*
 * Runs a MediaMetadataRetriever over a URL on AsyncTask's background thread and hands the
 * TrackInfo it reads, or null when reading fails, to the callback on the UI thread in
 * onPostExecute.
 */
package com.obmeno.EmergencySirenssounds;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/** Reads a remote file's tags by its URL. */
class UrlInfoTask extends TrackInfoTask<String> {
    private final TrackInfoCallback callback;

    UrlInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header-map overload of setDataSource is the one that takes a remote URL; an
            // empty map sends no extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null; // unreachable or not a file the retriever can read
        } finally {
            try {
                // release sits in finally, so the retriever is freed whether the tags were read or
                // setDataSource threw.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfoLoaded(info);
    }
}
