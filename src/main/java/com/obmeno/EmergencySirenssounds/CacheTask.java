package com.obmeno.EmergencySirenssounds;

/**
 * The download cache as its users see it: per-URI items with a state, a downloaded flag, a
 * progress, a local file path and a playback position.
 */
public interface CacheTask {

    /** Told of every state change of an item. */
    interface CacheStatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }

    CacheItem getItem(String fromUri);

    boolean contains(String fromUri);

    boolean isDownloaded(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    String getCacheDirPath();

    String createFileName(String fromUri);

    void setItemStatus(String fromUri, int progress, CacheItem.CacheState status);

    void setFilePath(String fromUri, String filePath);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setDownloaded(String fromUri, boolean downloaded);

    void setProgress(String fromUri, int progress);

    void setListener(CacheStatusListener listener);
}
