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
    public final void onError(String html, int status) {
	// Only statuses -3 and -1 keep the returned HTML on the owner. Other errors are dropped here.
	switch (status) {
	case -3:
	case -1:
	    outer.lastBadHtml = html;
	    break;
	}
    }
}
