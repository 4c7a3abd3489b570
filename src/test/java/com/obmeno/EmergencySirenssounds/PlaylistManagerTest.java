/*
 * Calls the playlist manager service's onHandleIntent directly, then checks its last broadcast,
 * the status readStatus gives, and the playlist in the manager's static current-playlist slot. The
 * tests, the service and the screen all share that slot, so each test sets or clears it before
 * handling an intent. The cases cover expanding, saving and reloading, a missing or aged file, a
 * cancelled expand, and how the screen answers expanded and not-loaded broadcasts.
 */
package com.obmeno.EmergencySirenssounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Each action or broadcast is a prefix plus a suffix such as "LOAD"; only the extra prefix
     * lacks the Audio305386 segment.
     */
    private static final String ACTION = "com.obmeno.EmergencySirenssounds.Audio305386.PlaylistManager.action.";
    private static final String EXTRA = "com.obmeno.EmergencySirenssounds.PlaylistManager.extra.";
    private static final String BROADCAST = "com.obmeno.EmergencySirenssounds.Audio305386.PlaylistManager.broadcast.";
    private Audio305386_PlaylistManager manager;

    @Before
    public void setUp() {
        // Robolectric gives the created service a working context for getFilesDir and
        // sendBroadcast; each onHandleIntent call below runs on the test thread and has finished
        // when it returns.
        manager = Robolectric.buildService(Audio305386_PlaylistManager.class).create().get();
    }

    private Intent intent(String action) {
        // Every action names list.json, so a SAVE and a later LOAD in one test use the same file
        // in the service's files directory.
        return new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", "list.json");
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(AppHost.app()).getBroadcastIntents();
        // Broadcasts pile up over the test, so the last one answers the most recent intent; if
        // none was sent, get throws.
        return sent.get(sent.size() - 1);
    }

    private Playlist template() {
        Playlist.Builder builder = new Playlist.Builder(AppHost.app());
        builder.path = "Audio305386/playlist_788319_527763_305386";
        return builder.build();
    }

    private Intent expandIntent() {
        // The four ids point at parallel string arrays, one entry per track; SAVE_AFTER_EXPANDING
        // makes one intent expand and then save, hence PLAYLIST_SAVED as the last broadcast.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio305386_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio305386_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio305386_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio305386_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandFromTheArraysThenSaveAndLoadGivesTheSameTracks() {
        Audio305386_PlaylistManager.setCurrentPlaylist(template());
        manager.onHandleIntent(expandIntent());
        Playlist expanded = Audio305386_PlaylistManager.getCurrentPlaylist();
        String[] titles = AppHost.app().getResources().getStringArray(R.array.Audio305386_track_titles);
        assertEquals(titles.length, expanded.size());
        assertEquals(titles[2], expanded.getItem(2).title);
        assertTrue(expanded.expanded);
        assertEquals(BROADCAST + "PLAYLIST_SAVED", lastBroadcast().getAction());
        assertEquals(PlaylistStatus.SAVED, Audio305386_PlaylistManager.readStatus(manager));

        // Clearing the slot makes the playlist compared below come from the file, not from the
        // object left behind.
        Audio305386_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(intent("LOAD"));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", lastBroadcast().getAction());
        assertEquals(PlaylistStatus.FRESH, Audio305386_PlaylistManager.readStatus(manager));
        Playlist loaded = Audio305386_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.items, loaded.items);
        assertTrue(loaded.isSameAs(expanded));
    }

    @Test
    public void anOldFileIsStaleAndAMissingOneNotFound() throws Exception {
        manager.onHandleIntent(intent("LOAD"));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        Audio305386_PlaylistManager.setCurrentPlaylist(template());
        manager.onHandleIntent(intent("SAVE"));
        File file = new File(manager.getFilesDir(), "list.json");
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Overwrites the file's first eight bytes with a time 25 hours back (25 * 3600 * 1000
            // = 90,000,000 ms); the test expects this leading long to be read as the save time, so
            // the load reports STALE and sets no playlist.
            raf.writeLong(System.currentTimeMillis() - 25 * 3600 * 1000L);
        }
        Audio305386_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(intent("LOAD"));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio305386_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aCancelledExpandBroadcastsCancelledExpanding() {
        Audio305386_PlaylistManager.setCurrentPlaylist(template());
        // CANCEL reaches onStartCommand before the expand is handled, so the expand meets it at
        // once; its first broadcast must be the ERROR, and the template, which has no tracks,
        // stays empty.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        manager.onHandleIntent(expandIntent());
        Intent cancelled = shadowOf(AppHost.app()).getBroadcastIntents().get(0);
        assertEquals(BROADCAST + "ERROR", cancelled.getAction());
        assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA + "STATUS"));
        assertTrue(Audio305386_PlaylistManager.getCurrentPlaylist().items.isEmpty());
    }

    @Test
    public void screenShowsTheManagersPlaylistAndExpandsWhenNoneLoaded() throws Exception {
        Audio305386 screen = AppHost.launch().get();
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder("Audio305386/playlist_788319_527763_305386", null);
        expander.addTracks(new String[] {"police_siren.wav"}, new String[] {"Police Siren"}, new String[] {""},
                new String[] {"asset"});
        Audio305386_PlaylistManager.setCurrentPlaylist(expander.build());
        screen.sendBroadcast(new Intent(BROADCAST + "PLAYLIST_EXPANDED").addCategory(Intent.CATEGORY_DEFAULT));
        // Idling delivers the broadcast, after which the screen must show the manager's one-track
        // playlist.
        AppHost.idle();
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(1, list.getAdapter().getItemCount());

        // Drains the started-service queue, so the peek below sees only what the not-loaded
        // broadcast started.
        while (shadowOf(AppHost.app()).getNextStartedService() != null) {
            // drop what the screen started so far
        }
        screen.sendBroadcast(new Intent(BROADCAST + "PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        AppHost.idle();
        assertEquals(ACTION + "EXPAND", shadowOf(AppHost.app()).peekNextStartedService().getAction());
        // Running the queued expand fills the list from the track arrays, which the test expects
        // to hold four tracks.
        AppHost.runStartedServices();
        assertEquals(4, list.getAdapter().getItemCount());
    }
}
