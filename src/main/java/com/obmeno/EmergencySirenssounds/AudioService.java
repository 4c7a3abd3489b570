package com.obmeno.EmergencySirenssounds;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
/** SKELETON (compile only; the player helper replaces it). */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }
    int startPosition;
    @Override public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }
    public PlaybackState getPlaybackState() { return PlaybackState.Stopped; }
    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist p) {}
    public void setIntegratedCaching(boolean b) {}
    public int getCurrentPosition() { return -1; }
    public int getDuration() { return -1; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isStreaming() { return false; }
    public boolean hasActiveTrack() { return false; }
    public String getNowPlayingText() { return ""; }
    public AudioItem getCurrentItem() { return null; }
    public void seekTo(int ms) {}
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public void setRepeatMode(Playlist.RepeatMode m) {}
    public String getPlayAction() { return "com.obmeno.EmergencySirenssounds.audio.action.PLAY"; }
    public String getPauseAction() { return "com.obmeno.EmergencySirenssounds.audio.action.PAUSE"; }
    public String getStopAction() { return "com.obmeno.EmergencySirenssounds.audio.action.STOP"; }
    public String getPreviousAction() { return "com.obmeno.EmergencySirenssounds.audio.action.PREVIOUS"; }
    public String getNextAction() { return "com.obmeno.EmergencySirenssounds.audio.action.NEXT"; }
}
