package com.obmeno.EmergencySirenssounds;
/** SKELETON (compile only; the trackinfo helper replaces it). */
class AssetInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {
    AssetInfoTask(Listener listener) { super(listener); }
    @Override protected PlaylistData doInBackground(android.content.res.AssetFileDescriptor... params) { return null; }
}
