package com.obmeno.EmergencySirenssounds;
import android.os.Parcel;
import android.os.Parcelable;
/** SKELETON (compile only; the cache helper replaces it). */
public class AudioCacheMap implements CacheTask, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();
    public CacheItem getItem(String u) { return CacheItem.empty(); }
    public boolean contains(String u) { return false; }
    public boolean isDownloaded(String u) { return false; }
    public CacheItem.CacheState getStatus(String u) { return CacheItem.CacheState.NONE; }
    public String getFilePath(String u) { return ""; }
    public String getFileName(String u) { return ""; }
    public String getCacheDirPath() { return ""; }
    public String createFileName(String u) { return ""; }
    public void setItemStatus(String u, int p, CacheItem.CacheState s) {}
    public void setFilePath(String u, String f) {}
    public void setStatus(String u, CacheItem.CacheState s) {}
    public void setDownloaded(String u, boolean d) {}
    public void setProgress(String u, int p) {}
    public void setListener(CacheStatusListener l) {}
    public int describeContents() { return 0; }
    public void writeToParcel(Parcel out, int flags) {}
}
