/*
 * Shows one bundled playlist of audio tracks in a list, drives playback through a bound
 * AudioService and offers per-track actions: setting a ringtone, notification or alarm sound,
 * sharing, cache commands and a track info dialog. The playlist is built straight from resource
 * arrays or, when Playlist.isExpandable says so, obtained from Audio305386_PlaylistManager, which
 * gets load, expand or save intents and answers with broadcasts that PlaylistManagerReceiver
 * handles. The playlist field and the audioService reference are the shared state: onStart binds
 * the service and registers the receivers, the connection callback reconciles the two playlists,
 * and onStop saves, unbinds and unregisters in turn. Service broadcasts update the seek bar, time
 * labels, title and play/pause buttons only while the service holds this activity's playlist.
 * Shuffle and repeat modes persist in shared preferences and are reapplied to each playlist built,
 * loaded or expanded here.
 */
package com.obmeno.EmergencySirenssounds;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio305386 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Handed to the cache service when it connects, so that service loads or switches to this
     * activity's cache file.
     */
    public static final String cacheFileName      = "Audio305386_cache.dat";
    /**
     * Names the file the playlist manager loads from, saves to and writes after expanding.
     */
    public static final String playlistFileName   = "Audio305386_playlist.json";

    private static boolean firstLaunch = true;
    /**
     * Shared by all instances; isParentReachable asks it, with the argument "material", whether a
     * parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background color taken from the toolbar swatch and applied to the controls bar in
     * onToolbarSwatchReady.
     */
    private int controlsColor;
    /**
     * Last text given to setStatusText. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it and the service receiver can compare it with the no_track
     * string.
     */
    private String statusText;
    /**
     * Set when the service connection completes and cleared only in onDestroy; it stays set after
     * an unbind, so serviceBound, not this field, tells whether a binding is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop, and its onPostExecute skips cancelled runs, so no result is
     * applied after the activity stops.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * The info dialog's content view, inflated in onCreateDialog(2); showTrackInfoText fills it
     * and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, saved across recreation and reapplied after the
     * description text is set; reset to 0 whenever a new info dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The info text fields are written by loadTrackInfo or resetTrackInfo, rendered by
     * showTrackInfoText and carried through the saved-state bundle, so a recreated activity can
     * rebuild the dialog without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is in progress. onPrepareDialog(3) reads it to pick the kind of
     * lookup, and it is saved under "GettingTrackInfo" so a recreated activity resumes the lookup;
     * it is cleared when the result is shown or the lookup is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URL that isNewUrl treats as already failed, so onPrepareDialog skips the metadata
     * download for it and shows the dialog without stream data. Being volatile, a write from
     * another thread is seen by the main thread.
     */
    volatile String lastBadUrl;
    /**
     * True when the playlist comes from the playlist manager rather than straight from the
     * resource arrays; it decides the load in onCreate, the save in onStop and the reload in
     * onRestart.
     */
    private boolean expandablePlaylist;
    /**
     * When set, the next service connection plays the first track, or updatePlaylistView does if
     * the service is stopped or paused on another playlist; either path clears the flag so it
     * happens once.
     */
    private boolean refreshPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected  RecyclerView recyclerView;
    protected  LinearLayoutManager layoutManager;
    /**
     * The refresh action while the options menu contains it; null otherwise, in which case
     * startRefreshProgress defers through progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh that started before the menu existed, so onCreateOptionsMenu can disable
     * the refresh item when it is created; it is also saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be showing; its OK and cancel handlers clear it, and
     * it is saved so the dialog content can be rebuilt after recreation.
     */
    boolean showingFileInfo;
    private Playlist playlist;
    private CacheTask cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index of this class in the activity_000_classes array, found in onCreate; it stays -1 when
     * the class is not listed. Used to pick the activity title for share text.
     */
    int activityIndex = -1;

    /**
     * A ringtone-style request carried across permission prompts: the code is 1, 2 or 3 for
     * ringtone, notification or alarm and the type is the playlist index of the track. Both go
     * back to -1 once the request is carried out or refused.
     */
    private int pendingRequestCode          = -1;
    private int pendingRequestType          = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType           = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of creating another.
     */
    private Toast toast                     = null;

    /**
     * activeTint and inactiveTint are overwritten by applyControlColors; until then both hold the
     * same initial color.
     */
    private int activeTint                  = 0xdfffffff;   // pale white
    private int inactiveTint                = 0xdfffffff;

    /**
     * serviceBound turns true in onServiceConnected and false on disconnect. serviceStarting is
     * set just before bindService so a later onStart does not bind again while the connection is
     * pending; onStop unbinds if either is set.
     */
    private boolean serviceBound            = false;
    private boolean serviceStarting         = false;

    /**
     * Switches for the context menu entries; the ringtone entry also needs a phone radio, checked
     * through hasTelephony.
     */
    private boolean ringtoneEnabled    = true;
    private boolean notificationEnabled= true;
    private boolean alarmEnabled       = true;
    private boolean shareEnabled       = true;
    private boolean showShareAction    = true;

    /**
     * Visibility the next blink step gives the current-time label; each step flips it.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on that thread's
     * looper.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read when the activity was created.
     */
    private int rotation = -1;

    // service connections
    private ServiceConnection audioServiceConnection = new ServiceConnection () {
        @Override
        public final void onServiceConnected (ComponentName name, IBinder binder) {
            // The binder exposes the service instance, and all later playback calls go through
            // this reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The seek bar and the Paused check run before the playlists are reconciled below, so
            // they see the activity's playlist as it was when the connection arrived.
            updateSeekBar();
            debugLoggingEnabled();

            // A service that is already paused gets the blinking time label at once, as a Paused
            // broadcast would give it.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startProgressBlink();
            }

            // Three outcomes: the service has an equal playlist, so the activity adopts the
            // service's instance and both share one current index and shuffle order; the service
            // has none or an empty one, so it receives the activity's; or it holds a different
            // playlist, which is left alone while the activity keeps its own.
            if (playlist != null && audioService != null) {
                // check if service already has playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // service already has a matching playlist, so use it
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startPosition goes back to 0 every time the activity hands a playlist to
                        // the service or adopts the service's.
                        audioService.startPosition = 0;
                        audioService.setIntegratedCaching(integratedCachingEnabled());
                        integratedCachingEnabled();
                        // Pointing the adapter at the service's instance makes the rows follow the
                        // playlist object the service advances.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // service did not have playlist, so give it this one
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setIntegratedCaching(integratedCachingEnabled());
                }
                integratedCachingEnabled();

                // if playback was pending, start it
                if (refreshPending) {
                    // Only the first track is played, and the flag is cleared so a later
                    // reconnection does not play it again.
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators read the modes from shared preferences, falling back to the playlist
            // or service only when preferences are unavailable.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected (ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection () {

         @Override
         public final void onServiceConnected (ComponentName name, IBinder binder) {
             // The binder exposes the cache service instance; cacheServiceBound mirrors the
             // connection state.
             audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
             cacheServiceBound = true;

             // switch the service to this activity's cache file, saving the current one first
             AudioCacheService service = audioCacheService;
             // Three cases: the service already uses another cache file, so that one is saved
             // under its own name and this activity's name is left in pendingFileName; it already
             // uses this file, so pendingFileName is cleared; or it has none, so this activity's
             // file is loaded directly.
             if (cacheFileName.length() > 0) {
                 if (service.cacheFileName != null && service.cacheFileName.length() != 0) {
                     if (!cacheFileName.equals(service.cacheFileName)) {
                         service.pendingFileName = cacheFileName;
                         service.saveCache(service.cacheFileName);
                     } else {
                         service.pendingFileName = "";
                     }
                 } else {
                     service.loadCache(cacheFileName);
                 }
             }
             integratedCachingEnabled();
         }

         @Override
         public final void onServiceDisconnected (ComponentName name) {
             cacheServiceBound = false;
             // The cache loader reference is dropped together with the connection.
             cacheLoader = null;
             integratedCachingEnabled();
         }
    };

    /**
     * Each step shows or hides the current-time label and flips blinkOn. The ProgressBlinker
     * object holds the handler, task, interval and running flag that startProgressBlink and
     * stopProgressBlink work with.
     */
    private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable() {
        @Override
        public final void run () {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service for the playback position and mirrors it in the seek bar and time label.
     * It reposts itself every 1000 ms only while the service reports playing, so a pause or stop
     * ends the loop until updateSeekBar starts it again. A position of -1 means none is known and
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run () {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                debugLoggingEnabled();
            }
        }
    };

    /**
     * Builds the share text as the title, followed in parentheses by whichever of album, artist
     * and year are present, comma-separated in that order; title "Wail" with artist "Unit 9", year
     * "2001" and no album gives "Wail (Unit 9, 2001)". Remote tracks get a space and their URI
     * appended. Without a title the URI alone is used, and with neither the text is empty. The
     * result is formatted into the listening_to string.
     */
    private String getListeningText(AudioItem track) {
        String text = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = track.isRemote() ? (title.length() > 0 ? title + " " : title) + track.uri : title;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    text = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Carries out a ringtone, notification or alarm request once settings may be written. Code and
     * type are stored first, because the permission paths finish in other callbacks that read them
     * back. Without storage permission it shows a rationale dialog when the platform asks for one,
     * or requests the permission directly with the code as request code, and
     * onRequestPermissionsResult finishes the job. With the permission it acts at once and clears
     * the pending pair.
     */
    private void saveWithPermission(int code, int type) {
        pendingRequestCode = code;
        pendingRequestType = type;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission with the stored code; cancel, any other button or
                // dismissal clears the pending pair so no stale request resumes later.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio305386.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            return;
        }

        // request codes: 1 ringtone, 2 notification, 3 alarm
        switch (code) {
            case 1:
                // type is the playlist index chosen in the context menu and goes in as the
                // position argument.
                setRingtoneFor(type, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFor(type, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFor(type, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     */
    private void loadPlaylist(long expireMillis) {
        // The age limit travels in the MAX_AGE_MILLISECS extra. The answer arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.obmeno.EmergencySirenssounds.Audio305386.PlaylistManager.action.LOAD",
                null, this, Audio305386_PlaylistManager.class);
        intent.putExtra("com.obmeno.EmergencySirenssounds.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.obmeno.EmergencySirenssounds.PlaylistManager.extra.MAX_AGE_MILLISECS", expireMillis);
        startService(intent);
    }

    /**
     * Fills the info fields for a stream. With metadata, the title gets the stream's song title
     * after a blank line, and the stream section gets five lines: online status, current and
     * unique listeners, peak, maximum and bitrate. With no result, or one identical by reference
     * to PlaylistData.empty(), only the title and description are filled. Artist, album and year
     * are cleared in every case.
     */
    private void loadTrackInfo(AudioItem track, PlaylistData result) {
        String shoutcastText;
        if (result != null && result != PlaylistData.empty()) {
            // Lines are joined with the platform line separator.
            String property = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? track.title + property + property + result.getSongTitle() : track.title;
            shoutcastText = new StringBuilder()
                    .append(getString(result.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners)).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                    result.peakListeners)).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                    result.maxListeners)).append(property)
                    .append(getString(R.string.metadata_bitrate,
                    result.bitrate)).toString();
        } else {
            trackInfoTitle = track.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Ends the lookup and posts the dialog switch to the handler: the progress dialog 3 is
     * removed, the fields are filled, the scroll offset reset and info dialog 2 shown. Posting
     * keeps these dialog calls on the main looper whichever thread delivers the result.
     */
    void showTrackInfo(final AudioItem track, final PlaylistData result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so a later showDialog(3)
                    // builds a new one.
                    removeDialog(3);
                    loadTrackInfo(track, result);
                    trackInfoScrollY = 0;
                    showingFileInfo = true;
                    showDialog(2);
                    isNewUrl(track.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and uses the inactive tint; SHUFFLE keeps the current
     * icon with the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                case SHUFFLE:
                    tint = activeTint;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist first, then to the service's. When shuffling,
     * the service copies the activity's shuffle order if the sizes match or its list is empty, so
     * both show one order; 8 items on both sides copies the order, 8 against 5 makes the service
     * shuffle on its own. The mode is stored as PLAYLIST_MODE, and a toast appears only for a
     * non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // reuse this playlist's shuffle order when it fits the service playlist
                boolean copied;
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                } else {
                    copied = false;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.obmeno.EmergencySirenssounds.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // The enum name is stored so getShuffleMode can restore it with valueOf; commit
                // writes the value before returning.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active and
     * ALL_TRACKS the plain icon active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tint;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service, then the local playlist, then the REPEAT_MODE preference, so a later
     * getRepeatMode returns the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.obmeno.EmergencySirenssounds.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button id; the cancel
     * listener covers dismissal without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).show();
    }

    /**
     * The pause button shows only while playing and the service holds this activity's playlist; in
     * every other case the play button shows. Both views are looked up lazily and cached in
     * fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServicePlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean seekBarEnabled() {
        return true;
    }

    /**
     * True only with the cache service connected, a non-empty URI and the service's file for that
     * URI present on storage.
     */
    private boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Empties the info fields before they are filled for a new info dialog.
     */
    void resetTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Ends the lookup, as showTrackInfo does, and starts the info dialog at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * True for any non-null URL other than lastBadUrl; a null URL is never new, and while
     * lastBadUrl is null every non-null URL is.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Used on API 23 and later, where WRITE_SETTINGS is granted on a system settings screen. OK
     * opens that screen for this package with request code 50, and onActivityResult rechecks and
     * resumes saveWithPermission with the stored code and type. Declining or dismissing clears
     * them.
     */
    private void requestWriteSettings(int code, int type) {
        pendingRequestCode = code;
        pendingRequestType = type;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obmeno.EmergencySirenssounds"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service on its
     * current track. The activity's playlist is first compared with the service's field by field,
     * the same instance counting as equal. When they match, the new playlist gets the playback
     * state and goes to the service. When they differ, the service is left untouched unless its
     * playlist isSameAs the new one; then its current track is located in the new playlist first.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    // A null activity playlist counts as different.
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.path, current.path)
                                || !ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.ownerClass, current.ownerClass)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.loadMode, current.loadMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.expanded, current.expanded)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    found: {
                        if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                matched: {
                                    if (newPlaylist.items != null && currentItem != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (currentItem.equals(newPlaylist.items.get(index))) {
                                                break matched;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                if (index == -1) {
                                    String uri = currentItem.uri;
                                    if (newPlaylist.items != null && uri != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                                break found;
                                            }
                                        }
                                        index = -1;
                                    } else {
                                        index = -1;
                                    }
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied in every case where the service already had a playlist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // A service without a playlist receives the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean debugLoggingEnabled() {
        return false;
    }

    /**
     * color is a toolbar text color or -1; -1 takes the primary color of the toolbar theme. The
     * inactive tint is the theme's secondary color derived from the active one, or equals it when
     * no toolbar theme is set; with -1 and no theme, activeTint keeps its previous value. Play,
     * pause, prev, next, title and both times get the active tint, the shuffle and repeat
     * indicators the inactive one.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, themeId));
                activeTint = color;
            }
        } else {
            activeTint = color;
        }
        inactiveTint = activeTint;
        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, themeId), activeTint);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeTint);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeTint);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeTint);
        }
    }

    /**
     * Checks run in order, each failure ending with a long toast: external storage mounted, a
     * playlist present, the position valid with a non-null item, the item not a live stream, and
     * for ringtones a phone radio. Only then does SetRingtoneService receive the item, the
     * playlist folder and the type.
     */
    private void setRingtoneFor(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track;
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                } else {
                    track = null;
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obmeno.EmergencySirenssounds.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.obmeno.EmergencySirenssounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.obmeno.EmergencySirenssounds.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private static boolean nowPlayingTextEnabled() {
        return true;
    }

    /**
     * Sets the current index on the activity's playlist; then, only if the adapter's playlist has
     * an item at that index and the service is known, hands the playlist to the service with
     * integrated caching off and sends a play intent with the index. Clearing titleView makes the
     * next updateSeekBar fetch the now-playing text. After a disconnect the service is bound
     * again, and the seek bar update waits for the connection.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null && adapter.playlist != null && adapter.playlist.getItem(index) != null
                && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setIntegratedCaching(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obmeno.EmergencySirenssounds.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Fixed at false, so every setIntegratedCaching call here passes false.
     */
    private static boolean integratedCachingEnabled() {
        return false;
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * The text is stored even when no title view is found.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A descriptor
     * playlist with path, modes and owner class is published through setCurrentPlaylist before the
     * intent starts, the intent names the four arrays and the file to save afterwards, and the
     * refresh action stays disabled until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast calls
     * stopRefreshProgress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obmeno.EmergencySirenssounds.Audio305386.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio305386_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio305386/playlist_788319_527763_305386";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio305386_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obmeno.EmergencySirenssounds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio305386_track_files);
        intent.putExtra("com.obmeno.EmergencySirenssounds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio305386_track_titles);
        intent.putExtra("com.obmeno.EmergencySirenssounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio305386_track_descriptions);
        intent.putExtra("com.obmeno.EmergencySirenssounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio305386_track_types);
        intent.putExtra("com.obmeno.EmergencySirenssounds.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.obmeno.EmergencySirenssounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saveListPosition stored, 0 when none is stored. With refreshPending set, the first track
     * plays when the service is stopped, or paused on a different playlist; a service paused on
     * this playlist is not restarted.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (refreshPending && playlist != null && audioService != null) {
            boolean same = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !same) {
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; a stored name that is no RepeatMode constant makes
     * valueOf throw. The playlist, then the service, then OFF are consulted only when preferences
     * are null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.obmeno.EmergencySirenssounds.AudioActivity", MODE_PRIVATE);
        Playlist.RepeatMode mode;
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.obmeno.EmergencySirenssounds.AudioActivity", MODE_PRIVATE);
        Playlist.ShuffleMode mode;
        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and -1 is reported, and
     * with a playlist also its player state and current index, in this activity's private
     * preferences. updatePlaylistView reads listIndex back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with both service and playlist present and isSameAs agreeing; the seek bar,
     * play/pause buttons, prev/next routing and every service broadcast depend on it.
     */
    private boolean isServicePlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 the permission comes with installation, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Cancels the pending blink step and forces the label visible so stopping never leaves it
     * hidden halfway through a blink. Without a current-time view nothing changes, including the
     * running flag.
     */
    private void stopProgressBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            ProgressBlinker blinker = progressBlinker;
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Disables the refresh action at once if it exists; otherwise sets progressWhenReady so
     * onCreateOptionsMenu disables it later.
     */
    private void startRefreshProgress() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            refreshMenuItem.setEnabled(false);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        progressWhenReady = startWhenReady;
    }

    /**
     * Re-enables the action and drops any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setEnabled(true);
        }
        progressWhenReady = false;
    }

    /**
     * Zeroes the seek bar and shows "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again on each call because onStop clears it. The bar is enabled only
     * when the service holds this playlist; then, with an active track, it takes the duration as
     * maximum, shows position and times, and starts the one-second updates if playing. The status
     * text is refreshed only when titleView is null, as after playTrack or onStop. Otherwise the
     * bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasActiveTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call; onProgressChanged acts only on
                // user drags, since setProgress calls from code pass fromUser false.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
        }
    }

    /**
     * The manager takes the playlist through its static setter, not through the intent, so it is
     * set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obmeno.EmergencySirenssounds.Audio305386.PlaylistManager.action.SAVE",
                null, this, Audio305386_PlaylistManager.class);
        intent.putExtra("com.obmeno.EmergencySirenssounds.PlaylistManager.extra.FILENAME", playlistFileName);
        Audio305386_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The running flag keeps repeated calls from posting a second blink chain.
     */
    private void startProgressBlink() {
        if (progressBlinker != null) {
            ProgressBlinker blinker = progressBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onItemClicked(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids name the action and item ids carry the playlist index: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share; onContextItemSelected reads both back. A null item gets the
     * generic header and no info entry, but the other entries are still added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305386_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the same array onCreate searches for activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettings; if WRITE_SETTINGS is now granted the stored
     * request resumes, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    saveWithPermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's playlist to the service and plays its current index, 0 without a
     * playlist; pause and stop go to the service as intents, and without a service these three do
     * nothing. Prev and next go to the service only when it holds this playlist; otherwise they
     * only move the local current index and redraw the list. Shuffle toggles, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.obmeno.EmergencySirenssounds.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obmeno.EmergencySirenssounds.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isServicePlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isServicePlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Item id -1 goes to the base class. Group 6 starts the info lookup through progress dialog 3.
     * Groups 1 to 3 go through requestWriteSettings while settings can't be written, else
     * saveWithPermission. Group 4 shares the track's listening text. Groups 11 to 19 are cache and
     * playback commands on the playlist index in the item id, and any other group goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                menu:
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                saveWithPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                saveWithPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                saveWithPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(itemId);
                                if (track != null) {
                                    String text = getListeningText(track);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex))
                                            : text;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            case 11:
                                // Group 11 downloads with autoplay and 12 without; the third
                                // download argument matches the AUTOPLAY extra of the intent used
                                // when the cache service is not bound. Live streams and
                                // non-downloadable tracks are not downloaded.
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(itemId);
                                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(track.uri, false, true);
                                            break;
                                        }
                                        Intent downloadIntent = new Intent("com.obmeno.EmergencySirenssounds.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.obmeno.EmergencySirenssounds.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("com.obmeno.EmergencySirenssounds.extra.AUTOPLAY", true);
                                        startService(downloadIntent);
                                        break;
                                    }
                                }
                                break menu;
                            case 12:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(itemId);
                                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(track.uri, false, false);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.obmeno.EmergencySirenssounds.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.obmeno.EmergencySirenssounds.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("com.obmeno.EmergencySirenssounds.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menu;
                            case 13:
                                // Cancels only a download whose cache status is DOWNLOADING,
                                // through the CANCEL action of FileDownloader.
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem track = playlist.getItem(itemId);
                                    if (track != null) {
                                        AudioCacheService service = audioCacheService;
                                        String uri = track.uri;
                                        if (service.cache != null && uri != null && uri.length() > 0) {
                                            CacheItem.CacheState status = service.cache.getStatus(uri);
                                            if (status != CacheItem.CacheState.QUEUED && status == CacheItem.CacheState.DOWNLOADING) {
                                                Intent cancelIntent = new Intent("com.obmeno.EmergencySirenssounds.FileDownloader.action.CANCEL",
                                                        null, service.getApplicationContext(), FileDownloader.class);
                                                cancelIntent.putExtra("com.obmeno.EmergencySirenssounds.extra.FROM_URI", uri);
                                                service.startService(cancelIntent);
                                                return true;
                                            }
                                        }
                                    }
                                }
                                break menu;
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            case 16:
                                // Pause and stop act only on the track the service is currently on
                                // from this playlist.
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.startPosition = 0;
                                    audioService.setIntegratedCaching(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menu;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.startPosition = 0;
                                    audioService.setIntegratedCaching(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menu;
                            case 18:
                                // Rewinds the current track in the service to 0 and resets the
                                // item's cached playback position; for any other track only the
                                // cached position is reset, which needs the cache service. The
                                // list redraws only when something changed.
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.startPosition = 0;
                                        audioService.setIntegratedCaching(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menu;
                            case 19:
                                // Deletes the cached file through the bound service or, when
                                // unbound, through a DELETE intent to the cache service.
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(itemId);
                                    if (track != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCachedFile(track.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.obmeno.EmergencySirenssounds.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.obmeno.EmergencySirenssounds.extra.FROM_URI", track.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menu;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (playlist != null) {
                // The lookup itself starts in onPrepareDialog(3), which reads pendingTrackItem.
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    track.type.isLiveStream();
                    pendingTrackItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and list, finds activityIndex, restores the info dialog state and picks
     * the playlist source: the playlist manager for expandable playlists, unless it is already
     * busy and will report by broadcast, or the resource arrays built into a playlist right away.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio305386_activity_title);
        // The controls layout is inflated into the stub; if inflation yields nothing the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Matches the class name against the package name plus "." plus each array entry; an entry
        // "Audio305386" at position 2 gives 2, and no match leaves -1.
        if (activityIndex == -1) {
            // position of this activity in the app's activity list
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int k = 0; k < classNames.length; k++) {
                if (name.equals(prefix + classNames[k])) {
                    index = k;
                    break;
                }
            }
            activityIndex = index;
        }
        boolean gettingTrackInfo;
        if (bundle != null) {
            // A saved pending track means a lookup was running, so it also counts as getting info,
            // which makes the playlist load below use a max age of 0.
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingFileInfo = gettingTrackInfo;
            // The last failed stream URL survives recreation so it is not fetched again.
            lastBadUrl = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            // The deferred refresh, refresh action and expandable flags come back so the menu is
            // rebuilt the same way.
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            expandablePlaylist = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        refreshPending = false;
        // While the manager is loading or expanding, no new request is sent, because its broadcast
        // will deliver the playlist. On a fresh start the flags are recomputed, and a running
        // expansion disables the refresh action.
        if (!Audio305386_PlaylistManager.isLoadingOrExpanding(this)) {
            expandablePlaylist = Playlist.isExpandable(this);
            if (expandablePlaylist) {
                needRefreshAction = true;
                // The max age is a day. It is 0 while an info dialog is being restored.
                loadPlaylist(!showingFileInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Builds the playlist synchronously from the four parallel resource arrays with
                // the stored shuffle and repeat modes.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio305386/playlist_788319_527763_305386";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio305386_track_files),
                        resources.getStringArray(R.array.Audio305386_track_titles),
                        resources.getStringArray(R.array.Audio305386_track_descriptions),
                        resources.getStringArray(R.array.Audio305386_track_types));
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                updatePlaylistView();
            }
        } else {
            if (bundle == null) {
                needRefreshAction = expandablePlaylist = Playlist.isExpandable(this);
            }
            if (Audio305386_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 tints from the toolbar theme until onToolbarSwatchReady supplies colors.
        applyControlColors(-1);
    }

    /**
     * Managed dialogs: showDialog creates each id once and calls onPrepareDialog on every show. Id
     * 2 is the info dialog, whose view is kept in trackInfoView; id 3 is the indeterminate
     * progress dialog shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingFileInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingFileInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling aborts the lookup and removes the dialog, so the next lookup builds a
                // new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share becomes an always-visible action, or is removed when disabled. The refresh item stays
     * only with needRefreshAction and is disabled at once if a refresh started before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same container after a delayed ad load.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup so its result does not reach a destroyed activity, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * goto_current_track only shows the no_current_track message. Refresh saves the list position,
     * then expands the playlist again. The repeat items need a playlist. The shuffle items apply
     * the mode and still pass the item on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // With an active track the text is the service's now-playing text, unless that is the
            // no_track text, plus a space and the URI of a remote item; otherwise the playlist's
            // current item through getListeningText. With no text at all, the activity title fills
            // listening_to.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasActiveTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so updatePlaylistView can restore the position.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Applies the info fields to the info dialog's view when that dialog already exists. Each
     * info row shows its heading, divider and text only when its field is non-empty.
     */
    void showTrackInfoText() {
        if (trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A missing title shows the track_has_no_title text.
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // restore the saved scroll position once laid out
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Id 2 refills the info view only while the dialog is meant to be showing. Id 3 starts the
     * lookup for pendingTrackItem: live streams fetch stream metadata unless the URL is
     * lastBadUrl, in which case the info shows at once without it; assets are read through an
     * asset file descriptor; anything else is looked up by URI. Without a pending track the
     * progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingFileInfo) {
                showTrackInfoText();
            }
        } else if (id == 3) {
            final AudioItem track = pendingTrackItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (isNewUrl(track.uri)) {
                        pendingTrackItem = track;
                        StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoDownloadListener(this, track));
                        trackInfoTask = streamTask;
                        streamTask.execute(track.uri);
                        return;
                    }
                    showTrackInfo(track, PlaylistData.empty());
                    return;
                }
                pendingTrackItem = track;
                // The same callback serves both asset and URI lookups.
                TrackInfoCallback listener = new TrackInfoLoadedCallback(this, track);
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = track.uri;
                        String folder = playlist.folder;
                        // The path is the playlist folder, "/" and the track URI; folder "sirens"
                        // and "wail.mp3" give "sirens/wail.mp3", while a null or empty folder
                        // leaves the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, track));
                        }
                        return;
                    }
                }
                UrlInfoTask urlTask = new UrlInfoTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(track.uri);
                return;
            }
            // Posted rather than called directly, so the removal runs after this prepare call
            // returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored modes; repeat defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the 1, 2 or 3 stored by saveWithPermission, and pendingRequestType is
     * the playlist index. A refusal does nothing, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Coming back from the background re-syncs an expandable playlist: an EXPANDED status starts a
     * new expansion and SAVED a load with a one-day max age; any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (expandablePlaylist) {
            AdHelper.reset();
            PlaylistStatus status = Audio305386_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those onCreate reads. The scroll offset is written only while the info dialog
     * shows; otherwise none is saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingFileInfo);
        if (showingFileInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", expandablePlaylist);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with BIND_AUTO_CREATE, which creates the service if needed; the
     * serviceBound and serviceStarting checks prevent a second bind. Each receiver is registered
     * non-exported and only when its field is null; onStop unregisters and nulls them so the next
     * onStart registers them again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.obmeno.EmergencySirenssounds.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.obmeno.EmergencySirenssounds.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmeno.EmergencySirenssounds.broadcast.STATE_CHANGED");
            filter.addAction("com.obmeno.EmergencySirenssounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obmeno.EmergencySirenssounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.obmeno.EmergencySirenssounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.obmeno.EmergencySirenssounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                Receivers.registerNotExported(this, audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmeno.EmergencySirenssounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obmeno.EmergencySirenssounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                Receivers.registerNotExported(this, setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmeno.EmergencySirenssounds.Audio305386.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obmeno.EmergencySirenssounds.Audio305386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obmeno.EmergencySirenssounds.Audio305386.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obmeno.EmergencySirenssounds.Audio305386.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obmeno.EmergencySirenssounds.Audio305386.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                Receivers.registerNotExported(this, playlistManagerReceiver, filter);
            }
        }
        // Shows whatever service state is known; after a fresh bind the connection callback
        // refreshes the bar again.
        updateSeekBar();
    }

    /**
     * Teardown in order: save an expandable playlist unless the manager is already saving or
     * expanding, cancel the cache pass, unbind, unregister the three receivers, drop the cached
     * views that updateSeekBar and setStatusText look up again, and re-enable refresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (expandablePlaylist && !Audio305386_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (serviceBound || serviceStarting) {
            // Unbinding also covers a bind still pending, where only serviceStarting is set.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A background of -1 leaves the controls bar as it is; textColor goes to applyControlColors,
     * where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.obmeno.EmergencySirenssounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obmeno.EmergencySirenssounds.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist manager results. On LOADED and EXPANDED the manager's current playlist
     * replaces the activity's, takes the stored repeat and shuffle modes, is synced into the
     * service, shown, and its indicators updated; LOADED also saves it again. NOT_LOADED starts an
     * expansion from resources. An ERROR carrying ERROR_EXPANDING re-enables refresh.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.obmeno.EmergencySirenssounds.Audio305386.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            // updateService turns false when no service is known or the service holds a playlist
            // unlike the activity's previous one, so a service playing something else keeps its
            // playlist; a service with no playlist is updated.
            boolean updateService = true;
            if (loaded) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio305386_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateIndicators();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    seekBarEnabled();
                    updateSeekBar();
                    debugLoggingEnabled();
                    if (audioService != null && isServicePlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startProgressBlink();
                    }
                    integratedCachingEnabled();
                }
                return;
            }
            if ("com.obmeno.EmergencySirenssounds.Audio305386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no saved playlist to load, the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
                return;
            }
            if ("com.obmeno.EmergencySirenssounds.Audio305386.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio305386_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    integratedCachingEnabled();
                }
                // The refresh ends whether or not a playlist came back.
                stopRefreshProgress();
                return;
            }
            if (!"com.obmeno.EmergencySirenssounds.Audio305386.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.obmeno.EmergencySirenssounds.Audio305386.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra holds a PlaylistStatus constant name.
                String status = intent.getStringExtra("com.obmeno.EmergencySirenssounds.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            integratedCachingEnabled();
        }
    }

    /**
     * Ignores every broadcast unless the service holds this activity's playlist. STATE_CHANGED
     * updates title, buttons, seek bar and blink for the new state and redraws the list;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows
     * its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlaylist()) {
                return;
            }
            if ("com.obmeno.EmergencySirenssounds.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.obmeno.EmergencySirenssounds.extra.STATE");
                intent.getIntExtra("com.obmeno.EmergencySirenssounds.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause with a zeroed position; Stopped resets and blanks the
                    // title unless it reads no_track; Playing refreshes the seek bar, which
                    // restarts the one-second updates; Paused shows play and starts blinking.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        seekBarEnabled();
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.obmeno.EmergencySirenssounds.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A broadcast without the extra reads as position 0.
                    int position = intent.getIntExtra("com.obmeno.EmergencySirenssounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                    return;
                }
                debugLoggingEnabled();
                return;
            }
            if ("com.obmeno.EmergencySirenssounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlayingTextEnabled();
                String text = intent.getStringExtra("com.obmeno.EmergencySirenssounds.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track; text arriving while the service is
                // stopped is blanked unless the title already reads no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setStatusText(text);
                return;
            }
            if (!"com.obmeno.EmergencySirenssounds.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obmeno.EmergencySirenssounds.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.obmeno.EmergencySirenssounds.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the files on storage and the player.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads it without a null check.
         */
        Audio305386 activity;

        /**
         * Walks the playlist correcting cache entries and stops early when cancelled. An entry
         * marked downloaded loses the flag when its file is missing or storage is neither mounted
         * nor read-only. With a service, queued downloadable entries start downloading when
         * online, PLAYING or STREAMING entries that are not the current track become STOPPED, and
         * the current track gets STREAMING, PLAYING or PAUSED from the service, staying unchanged
         * in any other state. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean online = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    boolean sameAsService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (sameAsService) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent;
                            // Normalized URIs are compared ignoring case; a null URI on either
                            // side is never current.
                            if (currentItem != null && track.uri != null && currentItem.uri != null) {
                                isCurrent = AudioItem.normalizeUri(track.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded && !(storageAvailable && activity.isCached(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                if (online && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!sameAsService || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (sameAsService && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are corrected.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(storageAvailable && activity.isCached(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for an uncancelled pass that changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
