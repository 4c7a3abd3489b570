/*
 * Drives the launched screen and AudioService through playback: each click or menu item is
 * followed by runStartedServices, so the intents the screen started reach the service, and
 * outcomes are read from the service, the screen's views and the last STATE_CHANGED broadcast.
 * Other tests build a service directly with the four tracks listed in the screen's resources and a
 * fixed shuffle order. They then advance the main looper 3000 ms, the host's media length, to see
 * which track onCompletion picks under each repeat and shuffle mode.
 */
package com.obmeno.EmergencySirenssounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String P = "com.obmeno.EmergencySirenssounds.";

    /** The last broadcast with the given name. */
    private static Intent lastBroadcast(String name) {
        // Walks the whole recorded list keeping the last match, so the latest broadcast wins; the
        // result is null when none was sent, and lastState would then throw.
        Intent last = null;
        for (Intent intent : shadowOf(AppHost.app()).getBroadcastIntents()) {
            if ((P + "broadcast." + name).equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    private static String lastState() {
        return lastBroadcast("STATE_CHANGED").getStringExtra(P + "extra.STATE");
    }

    private static void click(Audio305386 screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        AppHost.runStartedServices();
    }

    private static String text(Audio305386 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void assertShowsPause(Audio305386 screen, boolean pause) {
        // The play and pause buttons swap visibility: while playing, only pause shows.
        assertEquals(pause ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(pause ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    /** Lets the playing track run to its end (the host's media last 3000 ms). */
    private static void playToEnd() {
        // idleFor advances Robolectric's clock and runs whatever comes due, so the 3000 ms shadow
        // player reaches its completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
    }

    @Test
    public void tapRowPlaysThenPausePlayStopPreviousNextAndSeek() throws Exception {
        Audio305386 screen = AppHost.launch().get();
        AudioService service = AppHost.audioService();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        AppHost.runStartedServices();
        assertEquals("Playing", lastState());
        assertShowsPause(screen, true);
        Playlist playlist = service.getPlaylist();
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Ambulance Siren", text(screen, R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar's maximum and the total-time label come from the 3000 ms duration: 3000 ms
        // is 3 s, shown as 0:03 in m:ss.
        assertEquals(3000, seekBar.getMax());
        assertEquals("0:03", text(screen, R.id.time_total));

        // Invoking the listener directly with fromUser true acts as a user drag to 1500 ms; the
        // current-time label truncates 1.5 s to 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        AppHost.idle();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("0:01", text(screen, R.id.time_current));

        click(screen, R.id.pause);
        assertEquals("Paused", lastState());
        assertShowsPause(screen, false);
        int pausedAt = service.getCurrentPosition();
        click(screen, R.id.play);
        assertEquals("Playing", lastState());
        // resumed where it paused (the host's clock may have run a frame since)
        assertTrue(service.getCurrentPosition() - pausedAt < 100);
        assertShowsPause(screen, true);

        click(screen, R.id.next);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Fire Truck Siren", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        click(screen, R.id.prev);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());

        // Stop is an options-menu item; once stopped, the service reports a position of -1.
        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.runStartedServices();
        assertEquals("Stopped", lastState());
        assertShowsPause(screen, false);
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void stopBeforeTheServiceConnectsUnbindsAndTheNextStartBindsAgain() throws Exception {
        ActivityController<Audio305386> controller = AppHost.launch();
        // No AppHost.idle runs between restart and stop, so the connection callback is still
        // queued; the empty list of bound connections shows that the pending bind was undone.
        controller.pause().stop().restart().stop();  // stopped again before the new bind is answered
        assertTrue(shadowOf(AppHost.app()).getBoundServiceConnections().isEmpty());
        // The final restart has to bind afresh; a tap on the first row then plays, which shows the
        // new binding reached the service.
        Audio305386 screen = controller.restart().get();
        AppHost.idle();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        AppHost.runStartedServices();
        assertEquals("Playing", lastState());
    }

    @Test
    public void shuffleAndRepeatControlsSetTheModesTheServiceFollows() throws Exception {
        Audio305386 screen = AppHost.launch().get();
        AudioService service = AppHost.audioService();
        // A tap on the repeat indicator from the launch state sets ONE_TRACK, shows a toast and
        // swaps the indicator's icon.
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView)
                screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Both modes persist in the AudioActivity preferences under REPEAT_MODE and PLAYLIST_MODE,
        // stored by enum name.
        assertEquals("ALL_TRACKS", screen.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", screen.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
        // A PopupMenu supplies a Menu to inflate the options menu into, so the items checked by
        // onPrepareOptionsMenu can be read without opening the real menu.
        PopupMenu menu = new PopupMenu(screen, screen.findViewById(R.id.play));
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu.getMenu());
        screen.onPrepareOptionsMenu(menu.getMenu());
        assertTrue(menu.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.getMenu().findItem(R.id.shuffle_mode_on).isChecked());

        // the first row ends and the track after it in shuffle order plays, wrapping at the end
        Playlist playlist = service.getPlaylist();
        List<Integer> order = playlist.shuffleOrder;
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        AppHost.runStartedServices();
        playToEnd();
        // Example: with shuffleOrder [2, 0, 3, 1], index 0 sits at position 1, so the next track
        // is order.get(2) = 3; the modulo wraps from the last position back to the first.
        assertEquals((int) order.get((order.indexOf(0) + 1) % order.size()), playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
        assertShowsPause(screen, true);
    }

    /** A service playing the screen's four tracks from index from, shuffle order 3, 2, 1, 0. */
    private static AudioService play(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle, int from) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Resources res = AppHost.app().getResources();
        Playlist.Builder builder = new Playlist.Builder(AppHost.app());
        builder.path = "Audio305386/playlist_788319_527763_305386";
        builder.setTracks(res.getStringArray(R.array.Audio305386_track_files),
                res.getStringArray(R.array.Audio305386_track_titles),
                res.getStringArray(R.array.Audio305386_track_descriptions),
                res.getStringArray(R.array.Audio305386_track_types));
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        Playlist playlist = builder.build();
        // Fixing shuffleOrder after build makes the shuffle cases predictable: the track after 3
        // is 2, and 0 comes last.
        playlist.shuffleOrder = Arrays.asList(3, 2, 1, 0);
        service.setPlaylist(playlist);
        // The play action with TRACK_INDEX starts playback at that index directly, without the
        // screen.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", from), 0, 1);
        AppHost.idle();
        assertTrue(service.isPlaying());
        return service;
    }

    /** The index playing after the track has ended, or -1 when the service stopped. */
    private static int afterEnd(AudioService service) {
        playToEnd();
        // -2 marks a service that is neither playing nor stopped; no case below expects it, so
        // such a state fails the test.
        return service.isPlaying() ? service.getPlaylist().getCurrentIndex() : service.isStopped() ? -1 : -2;
    }

    @Test
    public void onCompletionMovesOnAsTheModesSay() {
        Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
        Playlist.RepeatMode one = Playlist.RepeatMode.ONE_TRACK;
        Playlist.RepeatMode all = Playlist.RepeatMode.ALL_TRACKS;
        Playlist.ShuffleMode inOrder = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
        // Worked cases: sequential with repeat off goes 2 → 3, then stops at the end while keeping
        // index 3; ONE_TRACK replays 1; ALL_TRACKS wraps 3 → 0. In shuffle order 3, 2, 1, 0,
        // repeat off goes 3 → 2 and stops after 0, while ALL_TRACKS wraps 0 → 3.
        AudioService service = play(off, inOrder, 2);
        assertEquals(3, afterEnd(service));
        assertEquals(-1, afterEnd(service));
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        assertEquals(1, afterEnd(play(one, inOrder, 1)));
        assertEquals(0, afterEnd(play(all, inOrder, 3)));
        assertEquals(2, afterEnd(play(off, shuffle, 3)));
        assertEquals(-1, afterEnd(play(off, shuffle, 0)));
        assertEquals(3, afterEnd(play(all, shuffle, 0)));
    }

    @Test
    public void remoteTrackPlaysByUrlAndAPlayerErrorStops() {
        AudioService service = play(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL, 0);
        String url = "http://127.0.0.1:8/siren.mp3";
        // The next action moves to item 1, now a URL item, so the player's data source becomes
        // that URL and the service reports that it is streaming.
        service.getPlaylist().items.set(1, new AudioItem(url, "Remote", "", AudioItem.Type.URL));
        service.onStartCommand(new Intent(service.getNextAction()), 0, 2);
        AppHost.idle();
        assertEquals(DataSource.toDataSource(url), shadowOf(service.player).getDataSource());
        assertTrue(service.isStreaming());
        // Firing the shadow player's error listener makes the service stop and broadcast ERROR
        // with a non-empty message.
        shadowOf(service.player).invokeErrorListener(1, 0);
        AppHost.idle();
        assertEquals("Stopped", lastState());
        assertTrue(lastBroadcast("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
    }
}
