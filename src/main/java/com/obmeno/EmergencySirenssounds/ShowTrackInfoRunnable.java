/*
 * A Runnable that fills the owner's track-info fields from the AudioItem alone, using its title
 * and description and clearing artist, album, year and shoutcast. It removes dialog 3 and then
 * shows dialog 2.
 */
package com.obmeno.EmergencySirenssounds;

/** Show track info dialog on the UI. */
final class ShowTrackInfoRunnable implements Runnable {
    private final Audio305386 outer;
    private final AudioItem item;

    ShowTrackInfoRunnable(Audio305386 owner, AudioItem audioItem) {
	outer = owner;
	item = audioItem;
    }

    @Override
    public final void run() {
	outer.removeDialog(3);
	outer.resetTrackInfo();
	outer.prepareTrackInfoDialog();

	outer.trackInfoTitle = item.title;
	outer.trackInfoArtist = "";
	outer.trackInfoAlbum = "";
	outer.trackInfoYear = "";

	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = item.description;

	outer.showTrackInfoText();
	outer.showingFileInfo = true;

	outer.showDialog(2);
    }
}
