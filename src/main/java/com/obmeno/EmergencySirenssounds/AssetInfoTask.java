/*
 * Reads a track's tags from an asset and hands them to the callback given at construction, or null
 * when the asset can't be read.
 */
package com.obmeno.EmergencySirenssounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads an asset's tags through its AssetFileDescriptor, which it closes. */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used, and the retriever reads just that asset's slice
        // through its offset and length.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null; // not a file the retriever can read
        } finally {
            // Runs on both paths after TrackInfo has read the retriever, so the retriever is
            // released and the descriptor closed only once reading is done.
            try {
                retriever.release();
                file.close();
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
