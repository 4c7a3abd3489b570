package com.obmeno.EmergencySirenssounds;
import android.os.AsyncTask;
/** SKELETON (compile only; the trackinfo helper replaces it). */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, PlaylistData> {
    interface Listener { void onTrackInfo(PlaylistData result); }
    final Listener listener;
    TrackInfoTask(Listener listener) { this.listener = listener; }
}
