/*
 * Chooses a row's track-info item, group 6 with the row index as item id, and checks the dialog
 * the screen shows. An asset row shows its title and description with the other fields hidden, and
 * that state survives recreation. A live-stream row makes the screen fetch a status page from a
 * local HTTP server that answers only /7.html, and the page's comma list fills the status view. A
 * failing server yields a toast, a remembered bad URL and no second request. The fetch runs off
 * the main thread, so the tests poll.
 */
package com.obmeno.EmergencySirenssounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The row's "Track info" item, for an asset and for a live stream. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The dialog's texts join their lines with the platform line separator, so the expected
     * strings are built with it.
     */
    private static final String SEP = System.getProperty("line.separator");
    private HttpServer server;
    /**
     * Counts requests to the status page, to show that a failed URL is not asked twice.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private String url;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetTrackShowsTitleAndDescription() throws Exception {
        ActivityController<Audio305386> controller = AppHost.launch();
        Dialog dialog = trackInfo(controller.get(), 0);
        assertEquals("Police Siren", text(dialog, R.id.title_text));
        assertEquals("A fast wail between two pitches.", text(dialog, R.id.description_text));
        for (int id : new int[] {R.id.artist_heading, R.id.album_text, R.id.year_line, R.id.shoutcast_text}) {
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
        // Recreating the activity must carry the dialog's state (its flag, title and description)
        // over to the new instance.
        Audio305386 rotated = controller.recreate().get();
        assertTrue(rotated.showingFileInfo);
        assertEquals("Police Siren", rotated.trackInfoTitle);
        assertEquals("A fast wail between two pitches.", rotated.trackInfoDescription);
    }

    @Test
    public void liveStreamShowsServerStatus() throws Exception {
        Audio305386 activity = AppHost.launch().get();
        // The expected text maps the fields as follows: 3 and 2 fill the current-listeners line, 9
        // is peak, 100 is max and 128 is bitrate. Everything after the sixth comma, "Wail, live",
        // is the song, with its comma kept, and the status reads online.
        int row = addStream(activity, 200, "<html><body>3,1,9,100,2,128,Wail, live</body></html>");
        Dialog dialog = trackInfo(activity, row);
        // The title view shows the track title, a blank line, then the song.
        assertEquals("Live" + SEP + SEP + "Wail, live", text(dialog, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online) + SEP
                + activity.getString(R.string.metadata_current_listeners, 3, 2) + SEP
                + activity.getString(R.string.metadata_peak_listeners, 9) + SEP
                + activity.getString(R.string.metadata_max_listeners, 100) + SEP
                + activity.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
        assertEquals("A live stream.", text(dialog, R.id.description_text));
    }

    @Test
    public void failedStreamIsNotAskedAgain() throws Exception {
        Audio305386 activity = AppHost.launch().get();
        int row = addStream(activity, 500, "");
        activity.onContextItemSelected(trackInfoItem(row));
        // Polls until the screen has marked the stream's URL as bad, then idles once more so the
        // toast is shown.
        await(() -> activity.lastBadUrl != null);
        AppHost.idle();
        assertEquals(url, activity.lastBadUrl);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3)); // progress dialog removed

        Dialog dialog = trackInfo(activity, row);
        // The second choice must reuse the failure: still one request, the bare title, and the
        // status view hidden.
        assertEquals(1, hits.get());
        assertEquals("Live", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    private int addStream(Audio305386 activity, int code, String body) throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back from the server's
        // address below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells the server there is no body; 0 would instead mean a chunked
            // body of unknown length.
            exchange.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        // The screen's playlist field is read by reflection; the stream appended to it becomes the
        // last row, whose index is returned.
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        playlist.items.add(new AudioItem(url, "Live", "A live stream.", AudioItem.Type.LIVE_STREAM));
        return playlist.size() - 1;
    }

    /** Chooses "Track info" on the row and waits for the info dialog. */
    private static Dialog trackInfo(Audio305386 activity, int row) throws Exception {
        activity.onContextItemSelected(trackInfoItem(row));
        await(() -> activity.showingFileInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static RoboMenuItem trackInfoItem(int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        return item;
    }

    /** Idles the main looper until done, while the task runs on its background thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after five seconds, checking every 10 ms and idling the main looper each time
        // so results posted by the background task run.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            AppHost.idle();
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
