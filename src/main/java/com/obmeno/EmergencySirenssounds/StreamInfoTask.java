package com.obmeno.EmergencySirenssounds;
/** SKELETON (compile only; the trackinfo helper replaces it). */
class StreamInfoTask extends TrackInfoTask<String> {
    StreamInfoTask(Listener listener) { super(listener); }
    @Override protected PlaylistData doInBackground(String... params) { return null; }
}
