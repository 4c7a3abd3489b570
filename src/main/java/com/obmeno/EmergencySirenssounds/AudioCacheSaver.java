package com.obmeno.EmergencySirenssounds;
import android.app.IntentService;
import android.content.Intent;
/** SKELETON (compile only; a helper replaces it). */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() { super("AudioCacheSaver"); }
    @Override protected void onHandleIntent(Intent intent) {}
}
