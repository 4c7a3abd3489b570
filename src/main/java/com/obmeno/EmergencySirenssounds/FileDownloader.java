/*
 * Runs one download per queued intent on the service's worker thread and streams the HTTP body
 * into the target file in 8 KB chunks. Cancelling goes around the queue: onStartCommand runs on
 * the main thread and stores the URI in cancelUri, and the copy loop checks it between chunks.
 * Outcomes are reported as broadcasts carrying the source URI, the target path and the autoplay
 * flag, so receivers can match a result to its request by URI.
 */
package com.obmeno.EmergencySirenssounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads FROM_URI into TO_PATH on its worker thread, one intent at a time, sending the Accept
 * header and refusing answers of the UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE). CANCEL (with FROM_URI) is intercepted on the
 * main thread and stops the running download of that URI; its partial file is deleted.
 */
public class FileDownloader extends IntentService {
    /**
     * The cancel intent still goes through the queue, where onHandleIntent drops it without a
     * broadcast.
     */
    static final String CANCEL = "com.obmeno.EmergencySirenssounds.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.obmeno.EmergencySirenssounds.FileDownloader.broadcast.";
    private static final String EXTRA = "com.obmeno.EmergencySirenssounds.extra.";

    /**
     * Written on the main thread by onStartCommand and read by the worker between chunks, so it is
     * volatile. It holds the URI whose download should stop.
     */
    private volatile String cancelUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so a cancel reaches the running download at once
        // instead of waiting behind it.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelUri = intent.getStringExtra(EXTRA + "FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || CANCEL.equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        File file = new File(toPath);
        // Without OVERWRITE, an existing file counts as already downloaded and no request is made.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
            return;
        }
        // A cancel can only be meant for a download already announced as DOWNLOADING.
        cancelUri = null;
        broadcast("DOWNLOADING", fromUri, toPath, autoplay, null);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) conn.setRequestProperty("Accept", accept);
            int code = conn.getResponseCode();
            // Any status outside 200–299 fails as ERROR. For example, 404 gives 404/100 = 4.
            if (code / 100 != 2) throw new IOException("HTTP " + code + " for " + fromUri);
            String type = conn.getContentType();
            // Parameters are dropped so that "audio/mpeg; charset=x" compares as "audio/mpeg". A
            // missing type becomes "" and matches only an empty refused entry.
            type = type == null ? "" : type.split(";")[0].trim();
            List<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null) {
                for (String mime : refused) {
                    if (mime.equalsIgnoreCase(type)) {
                        throw new IOException("Unacceptable content type " + type + " for " + fromUri);
                    }
                }
            }
            boolean cancelled = false;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // The check runs after a read but before its write, so the chunk read when the
                    // cancel arrives is discarded.
                    if (fromUri.equals(cancelUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                }
            }
            // The try-with-resources has closed both streams by now, so the partial file can be
            // deleted.
            if (cancelled) {
                file.delete();
                broadcast("CANCELLED", fromUri, toPath, autoplay, null);
            } else {
                broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
            }
        } catch (IOException e) {
            // The partial file is removed so that a later request without OVERWRITE does not take
            // it for a finished download.
            file.delete();
            // String.valueOf turns a null message into "null", so the ERROR broadcast always
            // carries ERROR_MESSAGE.
            broadcast("ERROR", fromUri, toPath, autoplay, String.valueOf(e.getMessage()));
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * The action is BROADCAST plus the outcome, for example
     * ...FileDownloader.broadcast.DOWNLOADED. ERROR_MESSAGE is added only when error is non-null.
     */
    private void broadcast(String what, String fromUri, String toPath, boolean autoplay, String error) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
        if (error != null) intent.putExtra(EXTRA + "ERROR_MESSAGE", error);
        sendBroadcast(intent);
    }
}
