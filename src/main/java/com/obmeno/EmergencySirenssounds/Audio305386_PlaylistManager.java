/*
 * An IntentService that loads a playlist from an app-private file, expands the current playlist
 * with tracks from string-array resources, and saves a playlist back to a file, handling one
 * intent at a time on its worker thread. Each step records a PlaylistStatus in a volatile field
 * and in shared preferences under "STATUS", so the static helpers can read progress from any
 * ContextWrapper. Results go out only as broadcasts. The static currentPlaylist is set by a
 * successful LOAD or EXPAND, and EXPAND and SAVE act on it, so one of those or setCurrentPlaylist
 * must come first.
 */
package com.obmeno.EmergencySirenssounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305386_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared across service instances and callers; it is replaced only by a
     * successful LOAD or EXPAND or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The last status written; broadcastError and the PLAYLIST_NOT_LOADED broadcast send its name
     * as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy mark the loader and expander cancelled while
     * onHandleIntent is still using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and never reset here, so later LOAD and EXPAND intents handled by the
     * same instance also end as cancelled.
     */
    private volatile boolean cancelled;

    public Audio305386_PlaylistManager() {
	super("Audio305386_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }

    /**
     * Returns a Playlist only when the load finishes uncancelled and the file is fresh, writing
     * FRESH. Otherwise it returns null after writing STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled or FAILED loader writes nothing, which leaves LOADING stored.
     */
    private Playlist loadPlaylist(String intentFilename,
	    long intentMaxAgeMillis) {
	PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

	loader = new Playlist.PlaylistLoader();
	if (loader != null) {
	    try {
		long loadStartTimeMillis = System.currentTimeMillis();
		loader.load(this, intentFilename);
		if (loader.isCancelled()
			|| loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
		    // No status is written on this path, so the caller either reports the cancellation or
		    // sends PLAYLIST_NOT_LOADED with LOADING as its status.
		    return null;
		}

		// Age is measured from load start against the saved timestamp. A future timestamp
		// (negative age) also counts as stale, and maxAge <= 0 disables the check. With the
		// default of a day, a file saved 25 hours ago is STALE.
		long ageMillis = loadStartTimeMillis - loader.timestampMillis;
		if (intentMaxAgeMillis > 0
			&& (ageMillis < 0 || ageMillis > intentMaxAgeMillis)) {
		    writeStatus(PlaylistStatus.STALE);
		    return null;
		}

		Playlist newPlaylist = new Playlist(loader, this);
		writeStatus(PlaylistStatus.FRESH);
		return newPlaylist;
	    } catch (FileNotFoundException ex) {
		newStatus = PlaylistStatus.NOT_FOUND;
	    } catch (IOException ex) {
		ex.printStackTrace();
		newStatus = PlaylistStatus.ERROR_LOADING;
	    }

	    writeStatus(newStatus);
	}

	return null;
    }

    /**
     * Reads the same preference file and key that writeStatus writes. It gives UNKNOWN when no
     * status has been stored yet. A stored name that matches no PlaylistStatus constant makes
     * valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences prefs = ctx.getSharedPreferences(
		"com.obmeno.EmergencySirenssounds.Audio305386.PlaylistManager", Context.MODE_PRIVATE);
	if ((prefs != null) && prefs.contains("STATUS")) {
	    status = PlaylistStatus.valueOf(prefs.getString("STATUS",
		    PlaylistStatus.UNKNOWN.name()));
	}

	return status;
    }

    /**
     * Lets other code choose the playlist that later EXPAND and SAVE intents will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
	currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * loader writes the playlist to the app's private file of that name. On success it writes
     * SAVED and broadcasts PLAYLIST_SAVED with the filename; any IOException gives ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
	if ((playlistToSave == null) || (filename == null)
		|| "".equals(filename)) {
	    writeStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	    return;
	}

	writeStatus(PlaylistStatus.SAVING);
	loader = new Playlist.PlaylistLoader(playlistToSave);
	if (loader != null) {
	    DataOutputStream stream = null;
	    try {
		// While the service status is SAVING, onDestroy does not cancel this loader.
		loader.state = Playlist.PlaylistLoader.LoaderState.SAVING;
		try {
		    stream = new DataOutputStream(
			    new BufferedOutputStream(openFileOutput(filename,
				    MODE_PRIVATE)));
		    loader.write(stream);
		    loader.state = Playlist.PlaylistLoader.LoaderState.SAVED;
		} catch (IOException ex) {
		    loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
		    throw ex;
		} finally {
		    // Runs even after a failed write. An IOException from flush or close reaches the outer
		    // catch as a save error; the stream is closed even when flush fails.
		    if (stream != null) {
			try {
			    stream.flush();
			} finally {
			    stream.close();
			}
		    }
		}

		// SAVED is written only after the stream has been flushed and closed without error.
		writeStatus(PlaylistStatus.SAVED);

		Intent responseIntent = new Intent();
		responseIntent
			.setAction(
				"com.obmeno.EmergencySirenssounds.Audio305386.PlaylistManager.broadcast.PLAYLIST_SAVED");
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(
			"com.obmeno.EmergencySirenssounds.PlaylistManager.extra.FILENAME", filename);

		sendBroadcast(responseIntent);
	    } catch (IOException ex) {
		ex.printStackTrace();
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	    }
	}
    }

    /**
     * Updates the field before broadcastError reads it, so callers must write the status before
     * broadcasting an error. commit writes synchronously, so other components see the new value as
     * soon as this returns.
     */
    private void writeStatus(PlaylistStatus status) {
	this.status = status;

	// Store status in shared preferences so that it can be read
	// from outside this service.
	SharedPreferences prefs = getSharedPreferences(
		"com.obmeno.EmergencySirenssounds.Audio305386.PlaylistManager", Context.MODE_PRIVATE);
	if (prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) {
		editor.putString("STATUS", status.name());
		editor.commit();
	    }
	}
    }

    /**
     * Sends the ERROR action with the current status name; the filename and playlist id extras are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
	Intent responseIntent = new Intent();
	responseIntent.setAction("com.obmeno.EmergencySirenssounds.Audio305386.PlaylistManager.broadcast.ERROR");
	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
	responseIntent.putExtra("com.obmeno.EmergencySirenssounds.PlaylistManager.extra.STATUS",
		status.name());
	if (filename != null)
	    responseIntent.putExtra("com.obmeno.EmergencySirenssounds.PlaylistManager.extra.FILENAME",
		    filename);
	if (playlistId != null) {
	    responseIntent.putExtra(
		    "com.obmeno.EmergencySirenssounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	}

	sendBroadcast(responseIntent);
    }

    /**
     * Like the two helpers below, this reads the stored status, so it reflects the last status
     * written even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper ctx) {
	PlaylistStatus status = readStatus(ctx);
	return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
	PlaylistStatus status = readStatus(ctx);
	return (status == PlaylistStatus.LOADING)
		|| (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
	PlaylistStatus status = readStatus(ctx);
	return (status == PlaylistStatus.SAVING)
		|| (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
	super.onCreate();
    }

    /**
     * Unless a save is in progress, this cancels a loader that is loading or saving and an
     * expander that has started or is expanding.
     */
    @Override
    public void onDestroy() {
	if (status != PlaylistStatus.SAVING) {
	    if ((loader != null && loader
		    .state == Playlist.PlaylistLoader.LoaderState.LOADING)
		    || (loader != null && loader
			    .state == Playlist.PlaylistLoader.LoaderState.SAVING)) {
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	}
	if (expander != null) {
	    if ((expander.state == Playlist.PlaylistBuilder.ExpanderState.STARTED)
		    || (expander.state == Playlist.PlaylistBuilder.ExpanderState.EXPANDING)) {
		expander.cancel();
	    }
	}

	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	// A null intent does nothing and writes no status.
	if (intent == null) {
	    return;
	}

	final String action = intent.getAction();

	if ("com.obmeno.EmergencySirenssounds.Audio305386.PlaylistManager.action.LOAD".equals(action)) {
	    writeStatus(PlaylistStatus.LOADING);

	    final String filename = intent
		    .getStringExtra("com.obmeno.EmergencySirenssounds.PlaylistManager.extra.FILENAME");
			// The default maximum age is a day.
			long intentMaxAgeMillis = intent.getLongExtra(
				"com.obmeno.EmergencySirenssounds.PlaylistManager.extra.MAX_AGE_MILLISECS",
				DateUtils.DAY_IN_MILLIS);

	    if (filename == null || "".equals(filename)) {
		writeStatus(PlaylistStatus.ERROR_LOADING);
		broadcastError(filename, null);
		return;
	    }

	    Playlist newPlaylist = loadPlaylist(filename, intentMaxAgeMillis);

	    // Cancellation is checked before the result and wins over it, so the playlist is discarded
	    // and currentPlaylist stays unchanged. An expander left cancelled by an earlier EXPAND
	    // also makes this LOAD report CANCELLED_LOADING.
	    if (cancelled
		    || ((loader != null) && loader.isCancelled())
		    || ((expander != null) && expander.isCancelled())) {
		writeStatus(PlaylistStatus.CANCELLED_LOADING);
		broadcastError(filename, null);
		return;
	    }

	    if (newPlaylist != null) {
		if (newPlaylist != null) {
		    Intent responseIntent = new Intent();
		    responseIntent
			    .setAction(
				    "com.obmeno.EmergencySirenssounds.Audio305386.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    // Set before the broadcast, so receivers that call getCurrentPlaylist get the new
		    // playlist.
		    currentPlaylist = newPlaylist;
		    responseIntent.putExtra(
			    "com.obmeno.EmergencySirenssounds.PlaylistManager.extra.FILENAME", filename);

		    sendBroadcast(responseIntent);
		}

		return;
	    } else {
		// The STATUS extra is whatever loadPlaylist left stored: STALE, NOT_FOUND, ERROR_LOADING,
		// or LOADING when the loader failed without an exception.
		Intent responseIntent = new Intent();
		responseIntent
			.setAction(
				"com.obmeno.EmergencySirenssounds.Audio305386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra("com.obmeno.EmergencySirenssounds.PlaylistManager.extra.STATUS",
			status.name());
		responseIntent.putExtra(
			"com.obmeno.EmergencySirenssounds.PlaylistManager.extra.FILENAME", filename);

		sendBroadcast(responseIntent);
		return;
	    }
	} else if ("com.obmeno.EmergencySirenssounds.Audio305386.PlaylistManager.action.EXPAND".equals(action)) {
	    writeStatus(PlaylistStatus.EXPANDING);

	    // A local copy, so a setCurrentPlaylist call made during the build does not change the
	    // playlist being expanded.
	    final Playlist playlistToExpand = currentPlaylist;

	    if (playlistToExpand != null) {
		final String playlistId = playlistToExpand.id;

		// Get the params for building list
		final int intentFilesResId = intent.getIntExtra(
			"com.obmeno.EmergencySirenssounds.PlaylistManager.extra.FILES_RES_ID", 0);
		final int intentTitlesResId = intent
			.getIntExtra(
				"com.obmeno.EmergencySirenssounds.PlaylistManager.extra.TITLES_RES_ID",
				0);
		final int intentDescriptionsResId = intent
			.getIntExtra(
				"com.obmeno.EmergencySirenssounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				0);
		final int intentTrackTypesResId = intent
			.getIntExtra(
				"com.obmeno.EmergencySirenssounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				0);
		final String intentFilename = intent
			.getStringExtra("com.obmeno.EmergencySirenssounds.PlaylistManager.extra.FILENAME");

		// A null filename passes this test when the flag is set, and savePlaylist then reports
		// ERROR_SAVING.
		final boolean saveAfterExpanding = !""
			.equals(intentFilename)
			&& intent
				.getBooleanExtra(
					"com.obmeno.EmergencySirenssounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					false);

		Playlist newPlaylist = null;
		if (cancelled) {
		    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    broadcastError(null, playlistToExpand.id);
		    return;
		} else {
		    final Resources resources = getResources();
		    if (playlistToExpand != null && (resources != null)) {
			// The new builder keeps the id, name and metadata of the current playlist and appends
			// tracks built from the four resource arrays.
			expander = new Playlist.PlaylistBuilder(
				playlistToExpand.id, playlistToExpand.name);
			if (expander != null) {
			    final String[] files = resources
				    .getStringArray(intentFilesResId);
			    final String[] titles = resources
				    .getStringArray(intentTitlesResId);
			    final String[] descriptions = resources
				    .getStringArray(intentDescriptionsResId);
			    final String[] trackTypes = resources
				    .getStringArray(intentTrackTypesResId);

			    expander.description = playlistToExpand.description;
			    expander.source = playlistToExpand.source;
			    expander.category = playlistToExpand.category;
			    expander.genre = playlistToExpand.genre;
			    newPlaylist = expander
				    .addTracks(files, titles, descriptions, trackTypes)
				    .build();
			}
		    }
		}

		// A cancel that arrives during the build wins, even if build returned a playlist.
		if ((expander != null) && expander.isCancelled()) {
		    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    broadcastError(null, playlistId);
		    return;
		}

		if (newPlaylist != null) {
		    writeStatus(PlaylistStatus.EXPANDED);
		} else {
		    writeStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, playlistId);
		    return;
		}

		if (newPlaylist != null) {
		    Intent responseIntent = new Intent();
		    responseIntent
			    .setAction(
				    "com.obmeno.EmergencySirenssounds.Audio305386.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    currentPlaylist = newPlaylist;
		    responseIntent.putExtra(
			    "com.obmeno.EmergencySirenssounds.PlaylistManager.extra.PLAYLIST_ID",
			    newPlaylist.id);

		    sendBroadcast(responseIntent);
		}

		// The save runs in the same intent after the EXPANDED broadcast, so the status moves from
		// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
		if (saveAfterExpanding) {
		    savePlaylist(newPlaylist, intentFilename);
		}
	    } else {
		// Without a current playlist the error broadcast carries neither a filename nor an id.
		writeStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, null);
	    }

	    return;
	} else if ("com.obmeno.EmergencySirenssounds.Audio305386.PlaylistManager.action.SAVE".equals(action)) {
	    writeStatus(PlaylistStatus.SAVING);

	    final String intentFilename = intent
		    .getStringExtra("com.obmeno.EmergencySirenssounds.PlaylistManager.extra.FILENAME");

	    // When no playlist has been loaded or set, savePlaylist gets null and reports
	    // ERROR_SAVING.
	    savePlaylist(currentPlaylist, intentFilename);

	    return;
	} else if ("com.obmeno.EmergencySirenssounds.Audio305386.PlaylistManager.action.CANCEL".equals(action)) {
	    // Cancelling is handled in onStartCommand
	}
    }

    /**
     * Runs on the main thread when an intent arrives, before it is queued, so CANCEL reaches work
     * already running on the worker. The CANCEL intent is still passed to super and queued, and
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null) {
	    String action = intent.getAction();
	    if ("com.obmeno.EmergencySirenssounds.Audio305386.PlaylistManager.action.CANCEL".equals(action)) {
		cancelled = true;
		if (loader != null) {
		    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
		    expander.cancel();
		}

		stopSelf();
	    }
	}

	return super.onStartCommand(intent, flags, startId);
    }
}
