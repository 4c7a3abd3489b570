/*
 * Keeps one MediaPlayer and moves it through Stopped, Preparing, Playing and Paused as start
 * commands and player callbacks arrive. Start commands land in play, pause, stop or playTrack.
 * playTrack resets the player, gives it the track's source and prepares it asynchronously, and
 * onPrepared then seeks to startPosition and starts it. Each state change goes through setState,
 * which copies the state into the playlist and broadcasts it. A playlist must be set with
 * setPlaylist before play, previous or next do anything, and failures go through error, which ends
 * in Stopped.
 */
package com.obmeno.EmergencySirenssounds;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Clients bind it (ServiceBinder), hand it a
 * playlist and start it with the play, pause, stop, previous and next actions; it reports through
 * STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR broadcasts.
 * When a track ends it moves on by Playlist.next(Advance.AUTOMATIC).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Playing and Paused are reached only once playTrack has created the player; the position,
     * duration and seek methods rely on that.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PACKAGE = "com.obmeno.EmergencySirenssounds";
    private static final String ACTION = PACKAGE + ".audio.action.";
    private static final String BROADCAST = PACKAGE + ".broadcast.";
    static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";
    static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";

    /** Position in ms where the next prepared track starts. */
    int startPosition;

    /** The player of the current track; null until the first track is played. */
    MediaPlayer player;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private boolean integratedCaching;
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action is ignored; START_NOT_STICKY means the system does not recreate
        // the service with a null intent after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Each action keeps the last player type when the extra is absent, and the type goes
            // back out with every STATE_CHANGED broadcast.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (action.equals(getPlayAction())) {
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if (action.equals(getPauseAction())) {
                pause();
            } else if (action.equals(getStopAction())) {
                stop();
            } else if (action.equals(getPreviousAction())) {
                // Previous and next need a playlist; each plays whatever index the playlist
                // returns, and playTrack ignores an index with no item.
                if (playlist != null) {
                    playTrack(playlist.previous());
                }
            } else if (action.equals(getNextAction())) {
                if (playlist != null) {
                    playTrack(playlist.next(Playlist.Advance.MANUAL));
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * Resumes the paused track when index is the current one, otherwise plays the track at index
     * (the playlist's current track, or the first, when index is not valid).
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: with the playlist on index 2, play(-1) falls back to 2 and, when paused on that
        // same item, resumes; play(3) prepares track 3 afresh.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // The item is compared as well as the index, so a playlist swapped in since the pause,
        // with a different track at that index, gets that track prepared instead of the old one
        // resumed.
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(index)
                && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playTrack(index);
    }

    /** Prepares and then plays the track at index; -1 (no track) changes nothing. */
    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Index and current item are set before the source is opened, so they point at the new
        // track even when opening fails and error stops playback.
        playlist.setCurrentIndex(index);
        currentItem = item;
        // One player is reused; reset returns it to the idle state that setDataSource requires.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist's folder when it has one, e.g. folder
                // sirens and uri a.mp3 give sirens/a.mp3.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            error(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        // Preparing, the new title and the index are broadcast before prepareAsync, so listeners
        // can show the track while it loads; onPrepared or onError finishes the step.
        setState(PlaybackState.Preparing);
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(text);
        Intent track = broadcast("TRACK_CHANGED");
        track.putExtra(EXTRA_TRACK_INDEX, index);
        sendBroadcast(track);
        player.prepareAsync();
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Stopped is broadcast even when already stopped; the reset is skipped when there is no
        // player or the state is already Stopped.
        if (player != null && state != PlaybackState.Stopped) {
            player.reset();
        }
        setState(PlaybackState.Stopped);
    }

    private void error(String message) {
        // Reset drops the failed source so the next playTrack starts from idle.
        if (player != null) {
            player.reset();
        }
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
        setState(PlaybackState.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // startPosition comes from seekTo during Preparing; zero starts the track from its
        // beginning.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on as the playlist's repeat and shuffle modes say, or stops at the end. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // An index of -1 from the playlist means no track follows, which stops playback.
        int index = playlist != null ? playlist.next(Playlist.Advance.AUTOMATIC) : -1;
        if (index == -1) {
            stop();
        } else {
            playTrack(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion and the playlist does not advance.
        error("Playback error " + what + " (" + extra + ")");
        return true;
    }

    /**
     * Copies the state into the playlist so code holding only the playlist sees it, then
     * broadcasts it by name, e.g. Playing.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcast(intent);
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setIntegratedCaching(boolean enabled) {
        integratedCaching = enabled;
    }

    /** Position in ms of the playing or paused track, -1 when there is none. */
    public int getCurrentPosition() {
        // player is non-null here because Playing and Paused are only reached after playTrack has
        // created it.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms of the playing or paused track, -1 when there is none. */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while a remote track is active. */
    public boolean isStreaming() {
        return hasActiveTrack() && currentItem != null && currentItem.isRemote();
    }

    public boolean hasActiveTrack() {
        return state != PlaybackState.Stopped;
    }

    /** The current track's title, or "" when there is none. */
    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Seeks the playing or paused track, or sets where a preparing one starts. */
    public void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
        } else if (state == PlaybackState.Preparing) {
            // A seek during preparation is stored and applied by onPrepared; in Stopped the seek
            // is dropped and nothing is broadcast.
            startPosition = position;
        } else {
            return;
        }
        Intent intent = broadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        sendBroadcast(intent);
    }

    /**
     * Without a playlist, repeat is reported as OFF and shuffle as SEQUENTIAL, and setRepeatMode
     * changes nothing.
     */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * These strings are the ones onStartCommand compares against, e.g.
     * com.obmeno.EmergencySirenssounds.audio.action.PLAY.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}
