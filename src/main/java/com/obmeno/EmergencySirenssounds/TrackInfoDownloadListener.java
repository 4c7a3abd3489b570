package com.obmeno.EmergencySirenssounds;

/** Callback for when the track info has been downloaded. */
final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {
    final AudioItem item;
    final Audio305386 outer;

    TrackInfoDownloadListener(Audio305386 owner, AudioItem audioItem) {
	outer = owner;
	item = audioItem;
    }

    @Override
    public final void onDownloaded(PlaylistData playlistData) {
	outer.showTrackInfo(item, playlistData);
    }

    @Override
    public final void onError(String url, int status) {
	// Statuses -3 and -1 (the server answered, but with no status page) keep the stream's url on
	// the owner, so isNewUrl skips it next time. Every error removes the progress dialog and
	// toasts, on the UI thread (this runs on the task's thread).
	switch (status) {
	case -3:
	case -1:
	    outer.lastBadUrl = url;
	    break;
	}
	outer.runOnUiThread(new UnableToGetTrackInfoRunnable(outer));
    }
}
