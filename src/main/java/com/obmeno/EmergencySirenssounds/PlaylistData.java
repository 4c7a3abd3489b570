package com.obmeno.EmergencySirenssounds;

/** A live stream server's status, as its 7.html status page gives it. */
class PlaylistData {
    private static final PlaylistData EMPTY = new PlaylistData();

    /** Non-zero when the stream is online. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle;

    /** The song title, or "" when unknown. */
    String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }

    /** The one shared "no status" instance (the screen compares it by reference). */
    static PlaylistData empty() {
        return EMPTY;
    }
}
