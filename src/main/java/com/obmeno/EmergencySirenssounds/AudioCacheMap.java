/*
 * Keeps per-URI download and playback records for the audio cache, shared by the services and
 * screens that use it. Setters go through item(), which creates a record on first use, while
 * getters fall back to a throwaway empty record and add nothing; map access is synchronized on the
 * instance. Only setStatus notifies the listener, and only on a real change of state. The map is
 * passed as a Parcelable and stored on disk through write and read, which must keep the same field
 * order.
 */
package com.obmeno.EmergencySirenssounds;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache as a map from URI to CacheItem. Setters create the item when absent, and each change
 * of an item's state is reported to the listener. The listener is not parcelled or saved.
 */
public class AudioCacheMap implements CacheTask, Parcelable {

    /** A shared empty map; holders replace it before attaching a listener. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keys are URIs exactly as given, so two spellings of one URI make two records.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    private CacheStatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Reads the count and then key and item pairs, in the order writeToParcel writes them.
     */
    protected AudioCacheMap(Parcel in) {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String uri = in.readString();
            items.put(uri, CacheItem.CREATOR.createFromParcel(in));
        }
    }

    /** The item for the URI, created (state NONE) when absent. */
    private synchronized CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        // The empty fallback is not stored, so a lookup of an unknown URI reports state NONE and
        // not downloaded while contains stays false.
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isDownloaded(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    /** The last name of the item's file path, or "" without one. */
    @Override
    public String getFileName(String fromUri) {
        String path = getFilePath(fromUri);
        return path == null || path.length() == 0 ? "" : new File(path).getName();
    }

    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.obmeno.EmergencySirenssounds/cache").getPath();
    }

    /**
     * A path in the cache directory: the URI's hash (so equal last segments of different URIs
     * do not collide) and its last path segment with unsafe characters replaced.
     */
    @Override
    public String createFileName(String fromUri) {
        // Example: a URI ending in "siren 1.mp3" gives "_siren_1.mp3" after eight hex digits of
        // the URI's hash; a URI with no path segment gives the hex digits alone. A negative hash
        // still prints as eight digits because %x formats the int's bits.
        String name = Uri.parse(fromUri).getLastPathSegment();
        name = name == null ? "" : "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirPath(), String.format("%08x", fromUri.hashCode()) + name).getPath();
    }

    @Override
    public void setItemStatus(String fromUri, int progress, CacheItem.CacheState status) {
        // Progress is set before the status, so a listener told of the change already sees the new
        // progress.
        item(fromUri).progress = progress;
        setStatus(fromUri, status);
    }

    @Override
    public void setFilePath(String fromUri, String filePath) {
        item(fromUri).filePath = filePath;
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        CacheItem item = item(fromUri);
        // Repeating the current state sends no callback, so listeners see only real transitions.
        if (item.status == status) return;
        item.status = status;
        // The listener is read once into a local, so a setListener(null) from another thread
        // cannot clear it between the check and the call.
        CacheStatusListener l = listener;
        if (l != null) l.onStatusChanged(fromUri, status);
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    @Override
    public void setListener(CacheStatusListener listener) {
        this.listener = listener;
    }

    /** Writes the items in the stream format read by {@link #read}. */
    public synchronized void write(DataOutputStream out) throws IOException {
        // Per item it writes key, downloaded, state name, progress, file path and playback
        // position; a null path is written as an empty string, so it reads back as empty, not
        // null.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeUTF(item.filePath == null ? "" : item.filePath);
            out.writeInt(item.playbackPosition);
        }
    }

    public static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // The new map has no listener, so filling it sends no callbacks. A negative count reads as
        // an empty map, and an unknown state name throws IllegalArgumentException from valueOf
        // rather than IOException.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = map.item(in.readUTF());
            item.downloaded = in.readBoolean();
            item.status = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.filePath = in.readUTF();
            item.playbackPosition = in.readInt();
        }
        return map;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            dest.writeString(entry.getKey());
            entry.getValue().writeToParcel(dest, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
