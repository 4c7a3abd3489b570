package com.obmeno.EmergencySirenssounds;

/**
 * Asks a live stream's server for its status through TrackInfoDownloader. The listener hears
 * on the background thread.
 */
class StreamInfoTask extends TrackInfoTask<String> {
    private final TrackInfoDownloader.DownloadListener listener;

    StreamInfoTask(TrackInfoDownloader.DownloadListener listener) {
        this.listener = listener;
    }

    /** Once the task is cancelled, as when the progress dialog is, the listener hears nothing. */
    @Override
    protected TrackInfo doInBackground(String... urls) {
        TrackInfoDownloader.download(urls[0], new TrackInfoDownloader.DownloadListener() {
            @Override
            public void onDownloaded(PlaylistData data) {
                if (!isCancelled()) {
                    listener.onDownloaded(data);
                }
            }

            @Override
            public void onError(String url, int status) {
                if (!isCancelled()) {
                    listener.onError(url, status);
                }
            }
        });
        return null;
    }
}
