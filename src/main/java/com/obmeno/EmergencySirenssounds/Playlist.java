/*
 * Holds a playlist's tracks and playback position, and picks the next or previous track under the
 * shuffle and repeat modes. Builder makes a screen's playlist directly from resource arrays.
 * PlaylistBuilder expands one track by track and can be cancelled from another thread.
 * PlaylistLoader saves and restores a playlist as a timestamped JSON file, and the loader
 * constructor copies its result into a new Playlist. Shuffling works through shuffleOrder, a
 * permutation of item indices, which navigation uses only while its size matches the track count.
 */
package com.obmeno.EmergencySirenssounds;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with its play position and its shuffle and repeat modes. Asset tracks
 * are files in the playlist's folder of the app's assets.
 */
public class Playlist {
    private static final String TAG = "Playlist";
    /**
     * Counts every Playlist built through any constructor, including those made by the builders
     * and by fromJson. It is only reported by logState.
     */
    private static int created;

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC, MANUAL }

    /** Why the playlist moves on: the user asked (MANUAL) or the track ended (AUTOMATIC). */
    public enum Advance { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String description;
    public String category;
    public String genre;
    public String path;
    public String folder;
    public String ownerClass;
    public Builder.Source source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public boolean expanded;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Item indices in play order: position p plays items.get(shuffleOrder.get(p)).
     */
    public List<Integer> shuffleOrder;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track. setCurrentIndex stores any value unchecked, so the getters guard
     * it through isValidIndex.
     */
    private int currentIndex = -1;

    Playlist() {
        created++;
    }

    /** The playlist a loader has read from its file. */
    Playlist(PlaylistLoader loader, Context context) {
        this();
        // The loader must have loaded, or been given, a playlist first, or loaded is null and the
        // copy throws. items and shuffleOrder become the same list objects as the loaded
        // playlist's, not copies.
        Playlist loaded = loader.playlist;
        id = loaded.id;
        name = loaded.name;
        description = loaded.description;
        category = loaded.category;
        genre = loaded.genre;
        path = loaded.path;
        folder = loaded.folder;
        ownerClass = loaded.ownerClass;
        source = loaded.source;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        loadMode = loaded.loadMode;
        expanded = loaded.expanded;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        currentIndex = loaded.currentIndex;
    }

    static void logState() {
        Log.d(TAG, created + " playlists made so far");
    }

    /**
     * A playlist is expandable, and so goes through the playlist manager, when the screen's track
     * types name a remote track: its list is then kept in a file and refreshed from the arrays.
     */
    static boolean isExpandable(Context context) {
        // Looks up an array named after the context's class: a class Foo looks up Foo_track_types.
        // getIdentifier returns 0 when there is none.
        int typesId = context.getResources().getIdentifier(context.getClass().getSimpleName() + "_track_types",
                "array", context.getPackageName());
        if (typesId != 0) {
            for (String type : context.getResources().getStringArray(typesId)) {
                AudioItem.Type trackType = AudioItem.Type.fromName(type);
                // One URL or LIVE_STREAM entry is enough. Any other types, or no array at all,
                // leave the playlist unexpanded.
                if (trackType == AudioItem.Type.URL || trackType == AudioItem.Type.LIVE_STREAM) {
                    return true;
                }
            }
        }
        return false;
    }

    public int size() {
        // A null items list counts as empty, so index checks never dereference it.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // False while no track is current, since -1 is never a valid index.
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Makes a new random play order for shuffle mode. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        // Uses Collections.shuffle's default random source. For size 3 it might give [2, 0, 1]:
        // play item 2, then 0, then 1.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    private boolean shuffled() {
        // An order whose size differs from the track list is ignored, and navigation falls back to
        // list order.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
    }

    /**
     * Moves to the track after the current one in play order and returns its index. A track that
     * ended is played again with ONE_TRACK; past the last track the list wraps with ALL_TRACKS,
     * otherwise -1 is returned and the current index stays.
     */
    public int next(Advance advance) {
        // An empty list has no next track, whatever the repeat mode.
        if (size() == 0) {
            return -1;
        }
        // Only an automatic advance repeats the track. A manual next under ONE_TRACK still moves
        // on.
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // Works in play-order positions. With shuffleOrder [2, 0, 1] and current item 0, the
        // position is indexOf(0) = 1, so the next position is 2, which moveTo maps back to item 1.
        // With no valid current item, play starts at position 0.
        int position = isValidIndex(currentIndex) ? (shuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex) + 1 : 0;
        return moveTo(position);
    }

    /** Moves to the track before the current one in play order, with the same rules as next. */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        // With no valid current item this also gives position 0, so previous starts at the first
        // track in play order, not the last.
        int position = isValidIndex(currentIndex) ? (shuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex) - 1 : 0;
        return moveTo(position);
    }

    private int moveTo(int position) {
        // Positions past either end wrap only with ALL_TRACKS: for size 3, position 3 becomes 0
        // and -1 becomes 2. Otherwise -1 is returned before currentIndex is touched.
        if (position < 0 || position >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = position < 0 ? size() - 1 : 0;
        }
        // When shuffled, the play-order position is turned back into an item index.
        currentIndex = shuffled() ? shuffleOrder.get(position) : position;
        return currentIndex;
    }

    /** True for the same list (same id and owner), whatever its tracks and modes are now. */
    public boolean isSameAs(Playlist other) {
        // Both ids may be null and still match, and the same holds for ownerClass.
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(ownerClass, other.ownerClass);
    }

    /**
     * The arrays are read in parallel up to files.length, so titles, descriptions and trackTypes
     * must be at least that long, or an ArrayIndexOutOfBoundsException is thrown.
     */
    static List<AudioItem> makeItems(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        List<AudioItem> list = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            list.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(trackTypes[i])));
        }
        return list;
    }

    /** Builds a screen's playlist from its resource arrays; the path is its id and asset folder. */
    public static class Builder {
        public enum Source { RESOURCES }

        public String path;
        public Source source;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        private List<AudioItem> tracks = new ArrayList<>();

        public Builder(Context context) {
            // Ties the playlist to the screen that builds it. isSameAs compares this value
            // together with the id.
            ownerClass = context.getClass().getName();
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Replaces any tracks set before rather than appending to them.
            tracks = makeItems(files, titles, descriptions, trackTypes);
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // The one path value serves as id, path and asset folder.
            playlist.id = path;
            playlist.path = path;
            playlist.folder = path;
            playlist.source = source;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClass = ownerClass;
            // The builder's own list is handed over, not copied. A later setTracks gives the
            // builder a new list, so it leaves this playlist untouched.
            playlist.items = tracks;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The order is made after items is set, because shuffle sizes it from the final
                // track count.
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Expands a playlist from its track arrays for the playlist manager. It can be cancelled from
     * another thread while it works.
     */
    public static class PlaylistBuilder {
        public enum ExpanderState { STARTED, EXPANDING, EXPANDED, CANCELLED }

        /**
         * Volatile so that a cancel() from another thread is seen by the loop in addTracks and by
         * build.
         */
        public volatile ExpanderState state = ExpanderState.STARTED;
        public String description;
        public Builder.Source source;
        public String category;
        public String genre;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpanderState.EXPANDING;
            for (AudioItem item : makeItems(files, titles, descriptions, trackTypes)) {
                // Checked before each track, so a cancel stops adding at once. build then returns
                // null regardless of the tracks already added.
                if (isCancelled()) {
                    break;
                }
                tracks.add(item);
            }
            return this;
        }

        /** The expanded playlist, or null when the expansion was cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.path = id;
            playlist.folder = id;
            playlist.description = description;
            playlist.source = source;
            playlist.category = category;
            playlist.genre = genre;
            playlist.expanded = true;
            // Copied so that later addTracks calls do not change a playlist already built.
            playlist.items = new ArrayList<>(tracks);
            // Set last, so EXPANDED means a playlist was actually returned.
            state = ExpanderState.EXPANDED;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist file: the save time, then the playlist as JSON. The state can be
     * set to CANCELLED from another thread to stop a load.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED state set by another thread is seen by load.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        public long timestampMillis;
        /**
         * Set by load or by the writing constructor, and read by Playlist's loader constructor.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** A loader that writes the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** Reads the app's private file; a missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            // File layout: an 8-byte timestamp, a 4-byte length, then that many bytes of UTF-8
            // JSON, matching what write produces.
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                long timestamp = in.readLong();
                byte[] json = new byte[in.readInt()];
                in.readFully(json);
                Playlist loaded = fromJson(new JSONObject(new String(json, StandardCharsets.UTF_8)));
                // Checked only after the whole file is parsed. A cancelled load keeps its earlier
                // timestamp and playlist and stays CANCELLED.
                if (isCancelled()) {
                    return;
                }
                timestampMillis = timestamp;
                playlist = loaded;
                state = LoaderState.LOADED;
            } catch (JSONException e) {
                // Bad JSON marks the loader FAILED and is rethrown as an IOException, so callers
                // handle a single exception type.
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                byte[] json = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
                // The stored time is the moment of writing. write does not change state.
                out.writeLong(System.currentTimeMillis());
                out.writeInt(json.length);
                out.write(json);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * org.json's put with a null value leaves the key out, so null fields such as source or
         * shuffleOrder are absent from the file.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("album", item.album)
                        .put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
            }
            return new JSONObject().put("id", p.id).put("name", p.name).put("description", p.description)
                    .put("category", p.category).put("genre", p.genre).put("path", p.path)
                    .put("folder", p.folder).put("ownerClass", p.ownerClass)
                    .put("source", p.source != null ? p.source.name() : null)
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("loadMode", p.loadMode.name()).put("expanded", p.expanded)
                    .put("currentIndex", p.currentIndex).put("items", tracks)
                    .put("shuffleOrder", p.shuffleOrder != null ? new JSONArray(p.shuffleOrder) : null);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.description = json.optString("description", null);
            p.category = json.optString("category", null);
            p.genre = json.optString("genre", null);
            p.path = json.optString("path", null);
            p.folder = json.optString("folder", null);
            p.ownerClass = json.optString("ownerClass", null);
            // source is read only when the key is present, matching toJson, which leaves it out
            // when null.
            p.source = json.has("source") ? Builder.Source.valueOf(json.getString("source")) : null;
            // The three modes, expanded, currentIndex and items are required. A missing key throws
            // JSONException, and an unknown enum name makes valueOf throw
            // IllegalArgumentException.
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            p.expanded = json.getBoolean("expanded");
            p.currentIndex = json.getInt("currentIndex");
            JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                        t.optString("description", null), AudioItem.Type.valueOf(t.getString("type")));
                item.album = t.optString("album", null);
                item.artist = t.optString("artist", null);
                item.year = t.optString("year", null);
                p.items.add(item);
            }
            // A missing shuffleOrder stays null, so shuffled() uses list order until shuffle() is
            // called.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            return p;
        }
    }
}
