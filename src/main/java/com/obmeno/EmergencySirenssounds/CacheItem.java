package com.obmeno.EmergencySirenssounds;
/** SKELETON (compile only; the cache helper replaces it). */
public class CacheItem {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }
    public boolean downloaded;
    public CacheState status = CacheState.NONE;
    public int playbackPosition;
    static CacheItem empty() { return new CacheItem(); }
}
