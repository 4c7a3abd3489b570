package com.obmeno.EmergencySirenssounds;
/** SKELETON (compile only; the trackinfo helper replaces it). */
class TrackInfoDownloader {
    interface DownloadListener { void onDownloaded(PlaylistData playlistData); void onError(String html, int status); }
}
