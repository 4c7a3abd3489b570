package com.obmeno.EmergencySirenssounds;

/** Hears, on the UI thread, the tags a file's info task read. */
interface TrackInfoCallback {
    /** info is null when nothing could be read. */
    void onTrackInfoLoaded(TrackInfo info);
}
