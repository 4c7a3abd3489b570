package com.obmeno.EmergencySirenssounds;
/** SKELETON (compile only; the trackinfo helper replaces it). */
class PlaylistData {
    private static final PlaylistData EMPTY = new PlaylistData();
    int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    String songTitle = "";
    String getSongTitle() { return songTitle; }
    static PlaylistData empty() { return EMPTY; }
}
