/*
 * Handles each request on the IntentService worker thread. It reads the item, folder and type from
 * the intent, derives the file name, title and MIME type, and fills a media store row. It then
 * opens the sound and copies it into a new media entry. From API 29 the row is inserted first and
 * written through its uri; before that the file is written first and inserted with its path. An
 * I/O or security failure sends the error broadcast and stops, so RINGTONE_SET is only sent after
 * the default has been set.
 */
package com.obmeno.EmergencySirenssounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track's sound (an
 * asset of the playlist's folder, a file, or a URL) is copied to the public directory of that
 * kind on external storage, registered in the media store as that kind of sound and set as the
 * default through RingtoneManager. Ends with a RINGTONE_SET or an ERROR broadcast (category
 * DEFAULT; ERROR carries extra.ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.obmeno.EmergencySirenssounds.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.obmeno.EmergencySirenssounds.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.obmeno.EmergencySirenssounds.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.obmeno.EmergencySirenssounds.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.obmeno.EmergencySirenssounds.SetRingtoneService.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.obmeno.EmergencySirenssounds.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // -1 when the extra is absent; directoryFor accepts only the three RingtoneManager types
        // and throws for any other, before any sound is opened.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        String directory = directoryFor(type);
        String name = fileName(item);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // An empty or null title falls back to the file name, so a track titled "" with uri
        // "sirens/police.mp3" gets the title "police.mp3".
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
        // Exactly one of the three flags is true, matching the type, and IS_MUSIC stays false, so
        // the sound is listed under that one kind.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // The input stream is closed on success and on failure; an exception from openSound also
        // lands in the catch below.
        try (InputStream in = openSound(item, folder)) {
            Uri uri;
            if (Build.VERSION.SDK_INT >= 29) {
                // Scoped storage: the media store creates the file in the public directory.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("Could not add " + name + " to the media store");
                }
                // copy closes the output stream, which completes the write before the uri is made
                // the default.
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                // Before API 29 the app writes the file and registers its path.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result is ignored: if the directory can't be made, FileOutputStream throws
                // and the catch reports it.
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("Could not add " + name + " to the media store");
                }
            }
            // Writes the system setting for the type; a SecurityException, such as one from
            // lacking permission to write settings, is caught and reported.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException e) {
            // Some exceptions carry no message, so toString is used, giving at least the
            // exception's class name.
            sendError(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        Intent done = new Intent(ACTION_RINGTONE_SET);
        // Every category of a broadcast must be in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to hear this.
        done.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(done);
    }

    /** Public directory for a RingtoneManager type; other values throw IllegalArgumentException. */
    static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /** An asset is read from the playlist's folder, a remote track from its URL, else the file. */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Folder "sirens" and uri "police.mp3" give the asset "sirens/police.mp3"; a null or
            // empty folder reads the uri alone.
            String name = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            return getAssets().open(name);
        }
        if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(Uri.parse(item.uri).getPath());
    }

    private static String fileName(AudioItem item) {
        String name;
        if (item.isAsset()) {
            name = new File(item.uri).getName();
        } else if (item.isRemote()) {
            name = Uri.parse(item.uri).getLastPathSegment();
        } else {
            name = new File(Uri.parse(item.uri).getPath()).getName();
        }
        return name != null && name.length() > 0 ? name : "sound";
    }

    private static String mimeType(String name) {
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        return type != null ? type : "audio/*";
    }

    /** Copies in to out and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Only out is closed here; in belongs to the caller's try block.
        try (OutputStream target = out) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                target.write(buffer, 0, n);
            }
        }
    }

    private void sendError(String message) {
        Intent error = new Intent(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(error);
    }
}
