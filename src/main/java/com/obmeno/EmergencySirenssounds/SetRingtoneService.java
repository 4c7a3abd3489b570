package com.obmeno.EmergencySirenssounds;
import android.app.IntentService;
import android.content.Intent;
/** SKELETON (compile only; a helper replaces it). */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() { super("SetRingtoneService"); }
    @Override protected void onHandleIntent(Intent intent) {}
}
