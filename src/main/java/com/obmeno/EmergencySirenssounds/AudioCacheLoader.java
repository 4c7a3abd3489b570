package com.obmeno.EmergencySirenssounds;
import android.app.IntentService;
import android.content.Intent;
/** SKELETON (compile only; a helper replaces it). */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() { super("AudioCacheLoader"); }
    @Override protected void onHandleIntent(Intent intent) {}
}
