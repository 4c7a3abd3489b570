/*
 * Drives the screen's per-row context menu and its options menu. Groups 1, 2 and 3 set the row's
 * track as ringtone, notification or alarm sound through the write-settings and storage-permission
 * steps, after which the copy service writes the file and makes it the default; group 4 shares a
 * text about the track. Each test starts from a launched screen with external storage mounted and
 * no services queued, then reads the outcome back from shadows, toasts and the media store.
 */
package com.obmeno.EmergencySirenssounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Application app;
    private Audio305386 activity;

    @Before
    public void setUp() throws Exception {
        // Storage is mounted before launch so the storage check passes; refusalsToast later
        // removes it to reach that refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        activity = AppHost.launch().get();
        // Services started while the screen launched are dropped, so getNextStartedService sees
        // only what a test's menu choice started.
        shadowOf(app).clearStartedServices();
    }

    private Playlist playlist() {
        return ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist;
    }

    /** The row's context menu item of the group, or null when the menu does not offer it. */
    private MenuItem contextItem(int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The screen fills a real context menu for the row; the loop returns the first item whose
        // group matches.
        activity.onCreateItemContextMenu(menu, index);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * MODE_ERRORED is the refused state of the app op and MODE_ALLOWED the granted one, both for
     * this app's uid and package.
     */
    private void setCanWriteSettings(boolean can) {
        // Robolectric 4.18.1 has no ShadowSettings.setCanWrite: Settings.System.canWrite reads the app op.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), can ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void clickPositive() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Clicking the positive button runs its handler, and idle then runs whatever that handler
        // posted to the main looper.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    @Test
    public void eachTypeWritesTheAssetAndSetsTheDefault() throws Exception {
        AudioItem track = playlist().getItem(0);
        byte[] asset;
        // The first track's bytes come from its asset at folder/uri; the service must later write
        // out exactly these bytes.
        try (InputStream in = app.getAssets().open(playlist().folder + "/" + track.uri)) {
            asset = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        ShadowActivity shadowActivity = shadowOf(activity);
        // g is both the menu group and, through g - 1, the index into the three parallel arrays of
        // type, directory and media-store flag.
        for (int g = 1; g <= 3; g++) {
            // Both grants are revoked every round, so each group walks the whole flow even after
            // the previous round granted them.
            setCanWriteSettings(false);
            shadowOf(app).denyPermissions(STORAGE);
            // Group 3 goes through the rationale dialog, the others straight to the request.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, g == 3);

            // The choice first shows a dialog about changing system settings; its positive button
            // must open the write-settings screen with request code 50.
            assertTrue(activity.onContextItemSelected(contextItem(0, g)));
            clickPositive();
            ShadowActivity.IntentForResult settings = shadowActivity.getNextStartedActivityForResult();
            assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
            assertEquals(50, settings.requestCode);
            // The grant is set before the result arrives, so the screen's recheck after code 50
            // finds it; only group 3 then shows the storage rationale dialog to confirm.
            setCanWriteSettings(true);
            shadowActivity.receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
            if (g == 3) {
                clickPositive();
            }
            // The system's answer to the storage request arrives as the request's activity result.
            ShadowActivity.IntentForResult request = shadowActivity.getNextStartedActivityForResult();
            // The storage request's code equals the group, so its result tells the screen which
            // sound kind to set.
            assertEquals(g, request.requestCode);
            String[] asked = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            assertArrayEquals(new String[]{STORAGE}, asked);
            shadowOf(app).grantPermissions(STORAGE);
            // The result carries the names and results extras in the shape the platform's
            // permission result uses, with the single permission granted.
            shadowActivity.receiveResult(request.intent, android.app.Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                            new int[]{PackageManager.PERMISSION_GRANTED}));

            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
            // The grant must have started SetRingtoneService; the test builds it with that intent
            // and handles it on the test thread.
            SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, started).create().get();
            service.onHandleIntent(started);

            // The new default for the type must sit in the type's standard directory, hold the
            // asset's exact bytes and be announced by RINGTONE_SET.
            File file = defaultSound(types[g - 1], flags[g - 1]);
            assertEquals(dirs[g - 1], file.getParentFile().getName());
            assertArrayEquals(asset, Files.readAllBytes(file.toPath()));
            List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
            assertEquals("com.obmeno.EmergencySirenssounds.SetRingtoneService.RINGTONE_SET",
                    broadcasts.get(broadcasts.size() - 1).getAction());
        }
    }

    /** The file of the type's default sound, whose media store row is flagged as that kind. */
    private File defaultSound(int type, String flag) {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // Reads the default's media-store row; moveToFirst fails the test when the URI has no row,
        // and column 1 is the flag column, which must be 1.
        try (Cursor row = app.getContentResolver().query(sound,
                new String[]{MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(1));
            return new File(row.getString(0));
        }
    }

    @Test
    public void serviceCopiesAFileAndReportsErrors() throws Exception {
        File source = new File(app.getCacheDir(), "beep.wav");
        Files.write(source.toPath(), new byte[]{1, 2, 3});
        // A FILE item pointing at a three-byte file in the cache directory; the alarm default must
        // end up with those three bytes.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(source.getPath(), "Beep", "", AudioItem.Type.FILE))
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        File copy = defaultSound(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));

        // With the source gone, the second run must fail: it sends an ERROR broadcast with the
        // default category and a message, and the alarm default still points at the first copy.
        source.delete();
        service.onHandleIntent(intent);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.obmeno.EmergencySirenssounds.SetRingtoneService.ERROR", error.getAction());
        assertTrue(error.hasCategory(Intent.CATEGORY_DEFAULT));
        assertNotNull(error.getStringExtra("com.obmeno.EmergencySirenssounds.extra.ERROR_MESSAGE"));
        assertEquals(copy, defaultSound(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM));
    }

    @Test
    public void refusalsToast() {
        // Settings and storage are both granted, so each toast below comes from the refusal under
        // test, not from the permission flow.
        setCanWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone radio, the menu leaves out the ringtone item.
        assertNull(contextItem(0, 1));
        // Without a phone radio the ringtone is refused even when asked for directly.
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(1, 0, 0, "ringtone"));
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // Row 1, made a live stream, must be refused as notification sound, with the toast naming
        // the sound kind.
        playlist().getItem(1).type = AudioItem.Type.LIVE_STREAM;
        activity.onContextItemSelected(contextItem(1, 2));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // With storage removed, even an asset row is refused as alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.onContextItemSelected(contextItem(0, 3));
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * When options is true the options-menu handler is used, otherwise the context-menu handler;
     * either must start a plain-text ACTION_SEND, whose text is returned.
     */
    private String share(MenuItem item, boolean options) {
        if (options) {
            activity.onOptionsItemSelected(item);
        } else {
            activity.onContextItemSelected(item);
        }
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsListeningText() {
        AudioItem track = playlist().getItem(0);
        // With no album, artist or year the text holds the title alone; set fields follow in
        // parentheses as album, artist, year, and null ones are left out.
        assertEquals(activity.getString(R.string.listening_to, track.title), share(contextItem(0, 4), false));
        track.album = "Live";
        track.artist = "Crew";
        track.year = "1999";
        assertEquals(activity.getString(R.string.listening_to, track.title + " (Live, Crew, 1999)"),
                share(contextItem(0, 4), false));
        track.album = null;
        assertEquals(activity.getString(R.string.listening_to, track.title + " (Crew, 1999)"),
                share(contextItem(0, 4), false));
        track.artist = null;
        // A URL track's uri follows the parentheses; the options-menu share uses the current
        // track, and index -1 falls back to the screen's title.
        track.type = AudioItem.Type.URL;
        track.uri = "http://example.com/a.mp3";
        playlist().setCurrentIndex(0);
        assertEquals(activity.getString(R.string.listening_to, track.title + " (1999) http://example.com/a.mp3"),
                share(new RoboMenuItem(R.id.share), true));
        playlist().setCurrentIndex(-1);
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.Audio305386_activity_title)),
                share(new RoboMenuItem(R.id.share), true));
    }

    @Test
    public void optionsMenuGoToCurrentTrackToasts() {
        // The item counts as handled, and with no current track it only shows a toast.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
