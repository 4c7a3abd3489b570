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

    @Override
    protected TrackInfo doInBackground(String... urls) {
        TrackInfoDownloader.download(urls[0], listener);
        return null;
    }
}
