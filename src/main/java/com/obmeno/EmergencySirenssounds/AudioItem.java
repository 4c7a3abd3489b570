/*
 * Describes one playlist track and carries it between components as a Parcelable. Type comes from
 * the playlist's type names through fromName and drives isRemote, isAsset and isDownloadable;
 * AudioService uses isAsset to open the asset and isRemote to tell when it is streaming. Equality
 * covers uri, title, description and type only, so album, artist and year never make two items
 * differ.
 */
package com.obmeno.EmergencySirenssounds;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: where its sound is, what it is called and what kind of source it is. */
public class AudioItem implements Parcelable {
    /** Kinds of track, named in the track types arrays as asset, file, url and live. */
    public enum Type {
        ASSET, FILE, URL, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Matching ignores case; null or any unknown name falls back to ASSET.
         */
        static Type fromName(String name) {
            if ("live".equalsIgnoreCase(name)) {
                return LIVE_STREAM;
            }
            if ("url".equalsIgnoreCase(name)) {
                return URL;
            }
            if ("file".equalsIgnoreCase(name)) {
                return FILE;
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public boolean isRemote() {
        return type == Type.URL || type == Type.LIVE_STREAM;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.URL;
    }

    /**
     * Two nulls count as the same; one null and one item do not.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.equals(b));
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** The uri without surrounding blanks, a trailing slash or a "file://" scheme. */
    public static String normalizeUri(String uri) {
        String normalized = uri.trim();
        if (normalized.startsWith("file://")) {
            normalized = normalized.substring("file://".length());
        }
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashing uri alone agrees with equals, which requires equal uris.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel; type travels by its constant name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // type is passed as null and set last from its name, which must be a Type constant or
            // valueOf throws.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
