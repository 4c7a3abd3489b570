/*
 * Exercises AudioCacheService against a local HTTP server on a free loopback port: "/slow" paths
 * send 1000 bytes, signal firstChunk and wait up to five seconds for release before sending 1000
 * more, paths ending in ".html" are labelled text/html, and any other path returns the eight TONE
 * bytes as audio/mpeg. Jobs the service starts are run synchronously through
 * AppHost.runStartedServices. Results are read back from the service's getters and from the
 * broadcasts Robolectric records, matched by the package prefix P.
 */
package com.obmeno.EmergencySirenssounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.obmeno.EmergencySirenssounds.CacheItem.CacheState;

/** AudioCacheService's jobs, with FileDownloader, FileDeleteTask, AudioCacheSaver and AudioCacheLoader. */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
    /**
     * Prefix of every action and extra name the cache service uses; the helpers below append the
     * rest.
     */
    private static final String P = "com.obmeno.EmergencySirenssounds.";
    private static final byte[] TONE = {1, 2, 3, 4, 5, 6, 7, 8};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * firstChunk tells the test that the slow response has begun; release lets the handler finish,
     * and it is counted down both in the cancel test and in stopServer so that a still-waiting
     * handler ends before the server stops.
     */
    private final CountDownLatch firstChunk = new CountDownLatch(1), release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Accept header of the latest request, written on the server's thread and read on the test
     * thread, hence volatile.
     */
    private volatile String accept;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            accept = x.getRequestHeaders().getFirst("Accept");
            String path = x.getRequestURI().getPath();
            x.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 means a chunked body of unknown length, which lets the slow path flush
            // part of the body and then pause.
            x.sendResponseHeaders(200, 0);
            try (OutputStream out = x.getResponseBody()) {
                out.write(path.startsWith("/slow") ? new byte[1000] : TONE);
                if (path.startsWith("/slow")) {
                    out.flush();
                    firstChunk.countDown();
                    release.await(5, TimeUnit.SECONDS);
                    out.write(new byte[1000]);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A created service, reached through the binder it returns. */
    private AudioCacheService bound() {
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        // The tests drive the service through the reference its binder holds, as a bound client
        // would.
        return (AudioCacheService) ((ServiceBinder<?>) created.onBind(new Intent())).serviceReference.get();
    }

    private static Intent command(String action, String extra, String value) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ((P + action).equals(i.getAction())) found.add(i);
        }
        return found;
    }

    private List<String> statuses() {
        List<String> found = new ArrayList<>();
        for (Intent i : sent("AudioCache.broadcast.STATUS_CHANGE")) found.add(i.getStringExtra(P + "extra.STATUS"));
        return found;
    }

    /** Idles the main looper until the action was broadcast (a FileDeleteTask runs in the background). */
    private Intent await(String action) throws InterruptedException {
        // Polls for up to 500 rounds of 10 ms, about five seconds, idling the main looper each
        // round so that a result posted from the background thread is delivered; if nothing
        // arrives, get(0) throws and the test fails.
        for (int i = 0; i < 500 && sent(action).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return sent(action).get(0);
    }

    @Test
    public void downloadWritesTheFileThenAnswersAlreadyInCache() throws Exception {
        AudioCacheService service = bound();
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
        }
        String uri = url("/tone.mp3");
        // The first start only queues the download, leaving the status QUEUED; the file is fetched
        // when runStartedServices runs the started job.
        service.onStartCommand(command("DOWNLOAD", "FROM_URI", uri), 0, 1);
        assertEquals(CacheState.QUEUED, service.getStatus(uri));
        AppHost.runStartedServices();

        assertEquals("audio/*", accept);
        File file = new File(service.getFilePath(uri));
        assertEquals(new File(service.getCacheDirPath()), file.getParentFile());
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        assertTrue(service.isDownloaded(uri));
        assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertEquals(file.getPath(), sent("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH"));

        // A second download of a URI that is already cached starts no job and answers
        // ALREADY_IN_CACHE instead.
        service.onStartCommand(command("DOWNLOAD", "FROM_URI", uri), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(uri, sent("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        AudioCacheService service = bound();
        String uri = url("/page.html");
        service.download(uri, false, false);
        AppHost.runStartedServices();

        assertEquals(CacheState.ERROR, service.getStatus(uri));
        assertFalse(service.isDownloaded(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
        // The server's text/html content type makes the download fail: the status is ERROR, no
        // file is kept, and the error's FILE extra contains the content type.
        assertTrue(sent("AudioCache.broadcast.ERROR").get(0).getStringExtra(P + "extra.FILE").contains("text/html"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        AudioCacheService service = bound();
        String uri = url("/slow.mp3");
        service.download(uri, false, false);
        // The job is taken from Robolectric's queue and run on a thread of its own, so the test
        // thread stays free to send the cancel while onHandleIntent is blocked mid-body.
        Intent job = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(job));
        worker.start();
        // Waiting for firstChunk makes sure the download is under way, not merely queued, when the
        // cancel arrives.
        assertTrue(firstChunk.await(5, TimeUnit.SECONDS));
        // The cancel goes through onStartCommand while the worker is still inside onHandleIntent;
        // counting release down then lets the server finish, so the worker's read returns and the
        // thread can end.
        downloader.onStartCommand(new Intent(FileDownloader.CANCEL).putExtra(P + "extra.FROM_URI", uri), 0, 2);
        release.countDown();
        worker.join(5000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheState.CANCELLED, service.getStatus(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsWhyNot() throws Exception {
        AudioCacheService service = bound();
        String uri = url("/tone.mp3");
        // The file is written and registered by hand as if it had been downloaded, so the delete
        // path is tested without the server.
        File file = new File(service.createFileName(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), TONE);
        service.setFilePath(uri, file.getPath());
        service.setDownloaded(uri, true);
        service.onStartCommand(command("DELETE", "FROM_URI", uri), 0, 1);

        assertEquals(file.getPath(), await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
        assertEquals(CacheState.READY, service.getStatus(uri));

        // A directory that is not empty cannot be deleted.
        File dir = new File(service.getCacheDirPath(), "dir");
        new File(dir, "inside").mkdirs();
        service.setFilePath("u2", dir.getPath());
        service.setDownloaded("u2", true);
        service.deleteCachedFile("u2");
        Intent error = await("AudioCache.broadcast.ERROR");
        // The error text is the unable_to_delete_file string formatted with the path, and the item
        // stays marked as downloaded.
        assertEquals(app.getString(R.string.unable_to_delete_file, dir.getPath()), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isDownloaded("u2"));

        // The service may be destroyed before the delete task answers.
        Files.write(file.toPath(), TONE);
        service.setDownloaded(uri, true);
        service.deleteCachedFile(uri);
        // onDestroy runs before the background delete has answered; the loop then waits until the
        // DELETED count reaches two, the first coming from the earlier delete.
        service.onDestroy();
        for (int i = 0; i < 500 && sent("AudioCache.broadcast.DELETED").size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(2, sent("AudioCache.broadcast.DELETED").size());
        assertFalse(file.exists());
    }

    @Test
    public void saveThenLoadRestoresTheItems() throws Exception {
        AudioCacheService first = bound();
        first.setFilePath("u1", "/sdcard/u1.mp3");
        first.setDownloaded("u1", true);
        first.setStatus("u1", CacheState.DOWNLOADED);
        first.setPlaybackPosition("u1", 1234);
        // SAVE_CACHE writes the items to t.dat through a started job, and the SAVED broadcast
        // carries that file name.
        first.onStartCommand(command("SAVE_CACHE", "FILENAME", "t.dat"), 0, 1);
        AppHost.runStartedServices();
        assertEquals("t.dat", sent("AudioCache.broadcast.SAVED").get(0).getStringExtra(P + "extra.FILENAME"));

        // As when a screen binds with another file: save the current one, then the deferred load.
        AudioCacheService second = bound();
        // With pendingFileName set before saveCache, the save of other.dat is followed by a load
        // of t.dat; afterwards cacheFileName names the loaded file.
        second.pendingFileName = "t.dat";
        second.saveCache("other.dat");
        AppHost.runStartedServices();  // the saver, then the loader started by the SAVED receiver

        assertEquals("t.dat", second.cacheFileName);
        CacheItem item = second.getItem("u1");
        assertTrue(item.downloaded);
        assertEquals(CacheState.DOWNLOADED, item.status);
        assertEquals("/sdcard/u1.mp3", item.filePath);
        assertEquals(1234, item.playbackPosition);
        second.setStatus("u1", CacheState.PLAYING);
        assertEquals("PLAYING", statuses().get(statuses().size() - 1));

        // Loading a file that was never saved yields an ERROR broadcast; the count of one also
        // shows that no earlier step in this test sent an error.
        second.onStartCommand(command("LOAD_CACHE", "FILENAME", "missing.dat"), 0, 2);
        AppHost.runStartedServices();
        assertEquals(1, sent("AudioCache.broadcast.ERROR").size());
    }
}
