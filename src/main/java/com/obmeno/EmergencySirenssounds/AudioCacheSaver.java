package com.obmeno.EmergencySirenssounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME, then broadcasts SAVED, or ERROR
 * when there is nothing to write or the write fails, or CANCELLED when the service was stopped
 * before the write began.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.obmeno.EmergencySirenssounds.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.obmeno.EmergencySirenssounds.extra.AUDIO_CACHE");
        String result = "SAVED";
        if (stopped) {
            result = "CANCELLED";
        } else if (cache == null || fileName == null || fileName.length() == 0) {
            result = "ERROR";
        } else {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
                cache.write(out);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent done = new Intent("com.obmeno.EmergencySirenssounds.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.obmeno.EmergencySirenssounds.extra.FILENAME", fileName);
        sendBroadcast(done);
    }
}
