package com.obmeno.EmergencySirenssounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the map saved by AudioCacheSaver from the app's private file FILENAME and broadcasts it
 * as the AUDIO_CACHE extra of LOADED; ERROR when the file is missing or unreadable, CANCELLED
 * when the service was stopped while reading.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.obmeno.EmergencySirenssounds.extra.FILENAME");
        AudioCacheMap cache = null;
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
                cache = AudioCacheMap.read(in);
                result = stopped ? "CANCELLED" : "LOADED";
            } catch (IOException e) {
                // missing or unreadable file: ERROR
            }
        }
        Intent done = new Intent("com.obmeno.EmergencySirenssounds.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.obmeno.EmergencySirenssounds.extra.FILENAME", fileName);
        if ("LOADED".equals(result)) {
            done.putExtra("com.obmeno.EmergencySirenssounds.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(done);
    }
}
