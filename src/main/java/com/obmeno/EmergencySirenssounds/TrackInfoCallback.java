package com.obmeno.EmergencySirenssounds;
/** SKELETON (compile only; the trackinfo helper replaces it). */
interface TrackInfoCallback { void onTrackInfoLoaded(TrackInfo trackInfo); }
