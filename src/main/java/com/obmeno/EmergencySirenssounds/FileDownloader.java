package com.obmeno.EmergencySirenssounds;
import android.app.IntentService;
import android.content.Intent;
/** SKELETON (compile only; a helper replaces it). */
public class FileDownloader extends IntentService {
    public FileDownloader() { super("FileDownloader"); }
    @Override protected void onHandleIntent(Intent intent) {}
}
