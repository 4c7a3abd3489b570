package com.obmeno.EmergencySirenssounds;

import android.os.AsyncTask;

/**
 * A background look-up of a track's info: a file's tags (the result) or a live stream's
 * status. The screen keeps the running one only to cancel it.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {
}
