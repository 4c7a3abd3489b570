package com.obmeno.EmergencySirenssounds;

import android.widget.Toast;

/** Show toast letting the user know that the track info could not
 * be obtained. */
final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio305386 outer;

    UnableToGetTrackInfoRunnable(Audio305386 owner) {
	outer = owner;
    }

    @Override
    public final void run() {
	// This touches dialogs and shows a Toast, so it must run on the UI thread.
	outer.removeDialog(3);
	Toast.makeText(outer,
		R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		.show();
    }
}
