/*
 * Holds one URI's cache record as public fields that AudioCacheMap reads and writes directly, and
 * parcels it field by field; a new record is in state NONE, not downloaded, with an empty path.
 */
package com.obmeno.EmergencySirenssounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The cache's record of one URI.
 */
public class CacheItem implements Parcelable {

    /** Download and playback states of a cached item. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean downloaded;
    public CacheState status = CacheState.NONE;
    public int progress;
    /**
     * Defaults to empty, not null, matching what AudioCacheMap.read restores.
     */
    public String filePath = "";
    public int playbackPosition;

    public CacheItem() {
    }

    protected CacheItem(Parcel in) {
        // Fields are read in the order writeToParcel writes them; downloaded travels as 1 or 0 and
        // the state by its constant name.
        downloaded = in.readInt() != 0;
        status = CacheState.valueOf(in.readString());
        progress = in.readInt();
        filePath = in.readString();
        playbackPosition = in.readInt();
    }

    /** A new item in state NONE, not downloaded, with no file path. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(downloaded ? 1 : 0);
        dest.writeString(status.name());
        dest.writeInt(progress);
        dest.writeString(filePath);
        dest.writeInt(playbackPosition);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CacheItem> CREATOR = new Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            return new CacheItem(in);
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
