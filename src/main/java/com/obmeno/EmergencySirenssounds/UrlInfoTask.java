package com.obmeno.EmergencySirenssounds;
/** SKELETON (compile only; the trackinfo helper replaces it). */
class UrlInfoTask extends TrackInfoTask<String> {
    UrlInfoTask(Listener listener) { super(listener); }
    @Override protected PlaylistData doInBackground(String... params) { return null; }
}
