/*
 * Fills the owner's track-info fields from the item's title and description and the loaded
 * TrackInfo's artist, album and year. It then removes dialog 3, prepares the track-info dialog and
 * shows dialog 2.
 */
package com.obmeno.EmergencySirenssounds;

/** Callback for when the track info is loaded. */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio305386 outer;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio305386 owner, AudioItem audioItem) {
	outer = owner;
	item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
	outer.removeDialog(3);
	outer.resetTrackInfo();

	outer.trackInfoTitle = item.title;

	// A null TrackInfo leaves artist, album and year empty, and the dialog still opens with the
	// title and description.
	if (trackInfo != null) {
	    outer.trackInfoArtist = trackInfo.artist;
	    outer.trackInfoAlbum = trackInfo.album;
	    outer.trackInfoYear = trackInfo.year;
	} else {
	    outer.trackInfoArtist = "";
	    outer.trackInfoAlbum = "";
	    outer.trackInfoYear = "";
	}

	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = item.description;

	outer.showTrackInfoText();
	outer.showingFileInfo = true;
	outer.prepareTrackInfoDialog();

	outer.showDialog(2);
    }
}
