package com.obmeno.EmergencySirenssounds;
/** SKELETON (compile only; the trackinfo helper replaces it). */
class TrackInfo { String artist = "", album = "", year = ""; }
