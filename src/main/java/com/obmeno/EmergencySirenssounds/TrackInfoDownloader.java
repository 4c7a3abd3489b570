package com.obmeno.EmergencySirenssounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream server's SHOUTcast-style status page, "scheme://host:port/7.html",
 * whose body is "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 * BITRATE,SONGTITLE" (the song title may contain commas).
 */
class TrackInfoDownloader {

    /** Hears the parsed status page, or the failure, on the downloading thread. */
    interface DownloadListener {
        void onDownloaded(PlaylistData data);

        /** status: -1 the page doesn't parse, -2 I/O failure, -3 an HTTP status other than 200. */
        void onError(String url, int status);
    }

    /** Fetches and parses the status page of the stream at url, on the calling thread. */
    static void download(String url, DownloadListener listener) {
        String page;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A SHOUTcast server answers the page, not the stream, only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != 200) {
                    listener.onError(url, -3);
                    return;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            listener.onError(url, -2);
            return;
        }
        PlaylistData data = parse(page);
        if (data != null) {
            listener.onDownloaded(data);
        } else {
            listener.onError(url, -1);
        }
    }

    /** The status in "<html><body>...</body></html>", or null when it doesn't parse. */
    private static PlaylistData parse(String page) {
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        PlaylistData data = new PlaylistData();
        try {
            data.currentListeners = Integer.parseInt(fields[0].trim());
            data.status = Integer.parseInt(fields[1].trim());
            data.peakListeners = Integer.parseInt(fields[2].trim());
            data.maxListeners = Integer.parseInt(fields[3].trim());
            data.uniqueListeners = Integer.parseInt(fields[4].trim());
            data.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        data.songTitle = fields[6];
        return data;
    }
}
