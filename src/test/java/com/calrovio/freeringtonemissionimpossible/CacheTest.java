/*
 * Robolectric tests for the FileDownloader and AudioCacheService services. setUp starts an HTTP
 * server on a free loopback port that serves TONE, HTML pages, 404s and requests held until
 * released. It also registers a receiver that records every broadcast of interest in seen. Each
 * test starts services with intents, calls device.run(), then checks files on disk, cache state
 * and the last matching broadcast through got. tearDown releases any held request, stops the
 * server and unregisters the receiver.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The file downloader and the audio cache, each started by a service intent, against a small
 * HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String P = "com.calrovio.freeringtonemissionimpossible.";
    /**
     * Extra names that the services read and echo, built from the shared prefix P.
     */
    private static final String FROM = P + "extra.FROM_URI", TO = P + "extra.TO_PATH", FILENAME = P + "extra.FILENAME";
    /**
     * The body served for audio paths. It is 3000 bytes, so progress and file contents can be
     * checked against its length and bytes.
     */
    private static final byte[] TONE = new byte[3000];

    static {
        // The index-based pattern makes a byte-for-byte comparison catch a truncated or shifted
        // copy.
        for (int i = 0; i < TONE.length; i++) {
            TONE[i] = (byte) (i * 7);
        }
    }

    private final Device device = new Device();
    /**
     * Every broadcast received, in arrival order. got scans it from the end.
     */
    private final List<Intent> seen = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            seen.add(intent);
        }
    };
    /**
     * asked opens when a /slow request reaches the server, and release lets that held request
     * answer.
     */
    private final CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
    /**
     * Counts requests the server received, so a test can show that no download took place.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * volatile because the server thread writes it and the test thread reads it.
     */
    private volatile String accept;
    private HttpServer server;

    /** Serves TONE as audio; *.html as a web page, /missing* as 404, and holds /slow* until released. */
    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and url reads it back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/slow")) {
                asked.countDown();
                try {
                    // The handler waits up to 60 seconds for release, so a held request cannot
                    // block the run for ever.
                    release.await(60, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            boolean page = path.endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=UTF-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = page ? "<html></html>".getBytes("UTF-8") : TONE;
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Each short action name gets the prefix P, matching the actions the services broadcast.
        for (String action : new String[] {"FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED",
                "FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED", "AudioCache.broadcast.DOWNLOADING",
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.ERROR", "AudioCacheLoader.broadcast.LOADED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND"}) {
            filter.addAction(P + action);
        }
        // Broadcasts that carry CATEGORY_DEFAULT match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Opening release first lets a still-held /slow handler return, so the server can stop.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(device.app).unregisterReceiver(receiver);
        device.service(AudioCacheService.class).onDestroy();
    }

    @Test
    public void downloadIntentLeavesTheFileCached() throws IOException {
        AudioCacheService cache = device.service(AudioCacheService.class);
        String url = cached("/tones/beep.mp3");
        File file = new File(cache.getItemPath(url));
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache.getItem(url).state);
        assertEquals("audio/*", accept);
        Intent progress = got("FileDownloader.broadcast.PROGRESS");
        assertEquals(TONE.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertTrue(progress.hasExtra(P + "extra.AUDIO_CACHE_FILENAME"));   // the request's extras ride along
        assertEquals(file.getPath(), got("AudioCache.broadcast.DOWNLOADING").getStringExtra(TO));
        assertEquals(file.getPath(), got("AudioCache.broadcast.DOWNLOADED").getStringExtra(TO));

        device.app.startService(cacheIntent("DOWNLOAD").putExtra(FROM, url));
        device.run();
        assertEquals(file.getPath(), got("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(TO));
        assertEquals(1, hits.get());
        assertTrue(shadowOf(cache).isForegroundStopped());   // no download, so no download notification
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        AudioCacheService cache = device.service(AudioCacheService.class);
        String url = cached("/tones/beep.mp3");
        File file = new File(cache.getItemPath(url));
        assertTrue(file.exists());
        device.app.startService(cacheIntent("DELETE").putExtra(FROM, url));
        device.run();
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        assertEquals(file.getPath(), got("AudioCache.broadcast.DELETED").getStringExtra(TO));
    }

    @Test
    public void savedCacheComesBackInANewInstance() {
        AudioCacheService old = device.service(AudioCacheService.class);
        String url = cached("/tones/beep.mp3");
        String path = old.getItemPath(url);
        device.app.startService(cacheIntent("SAVE_CACHE").putExtra(FILENAME, "saved.dat"));
        device.run();
        assertEquals("saved.dat", got("AudioCache.broadcast.SAVED").getStringExtra(FILENAME));
        old.onDestroy();
        AudioCacheService.registerMap("saved.dat", null);   // the old process, and the map it held, are gone

        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService cache = bind(controller.get());
        // Start ids 1 and 2 stand for two separate start requests to the same instance.
        controller.withIntent(cacheIntent("LOAD_CACHE").putExtra(FILENAME, "missing.dat")).startCommand(0, 1);
        device.run();
        assertEquals("missing.dat", got("AudioCacheLoader.broadcast.FILE_NOT_FOUND").getStringExtra(FILENAME));
        assertNotNull(got("AudioCache.broadcast.ERROR"));

        controller.withIntent(cacheIntent("LOAD_CACHE").putExtra(FILENAME, "saved.dat")).startCommand(0, 2);
        device.run();
        assertNotNull(got("AudioCacheLoader.broadcast.LOADED"));
        cache.switchToFile("saved.dat", true);   // as Audio373083's cache connection does once bound
        assertTrue(cache.isCached(url));
        assertEquals(path, cache.getItemPath(url));
        controller.destroy();
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
        AudioCacheService cache = bind(device.service(AudioCacheService.class));
        String url = url("/tones/beep.mp3");
        cache.switchToFile("first.dat", false);
        cache.queueDownload(url);
        cache.switchToFile("second.dat", false);   // the download ends after the switch
        device.run();
        AudioCacheMap first = AudioCacheMap.load(device.app, "first.dat");
        assertTrue(first.isCached(url));
        assertArrayEquals(TONE, Files.readAllBytes(new File(first.getPath(url)).toPath()));
        assertFalse(cache.isCached(url));
        assertEquals(url, got("AudioCache.broadcast.DOWNLOADED").getStringExtra(FROM));
    }

    @Test
    public void refusedPageAndHttpErrorEndInErrorWithoutAFile() {
        assertTrue(failedDownload("/page.html").contains("text/html"));
        assertTrue(failedDownload("/missing.mp3").contains("404"));
    }

    @Test
    public void existingFileIsReportedWithoutDownloading() throws IOException {
        File file = new File(device.app.getFilesDir(), "kept.mp3");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        device.app.startService(new Intent(device.app, FileDownloader.class).putExtra(FROM, url("/tones/beep.mp3"))
                .putExtra(TO, file.getPath()).putExtra(P + "extra.OVERWRITE", false).putExtra("tag", 7));
        device.run();
        Intent done = got("FileDownloader.broadcast.DOWNLOADED");
        assertEquals(file.getPath(), done.getStringExtra(TO));
        assertEquals(7, done.getIntExtra("tag", 0));
        assertEquals(0, hits.get());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cancelStopsTheRunningDownloadOnly() throws InterruptedException, IOException {
        File file = new File(device.app.getFilesDir(), "slow.mp3"), next = new File(device.app.getFilesDir(), "next.mp3");
        String url = url("/slow.mp3");
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class,
                new Intent(device.app, FileDownloader.class).putExtra(FROM, url).putExtra(TO, file.getPath()))
                .create().startCommand(0, 1);   // the service's worker thread takes the download
        // Waiting for asked ensures the worker is already inside the first download before the
        // cancel arrives.
        assertTrue(asked.await(60, TimeUnit.SECONDS));
        controller.withIntent(new Intent(device.app, FileDownloader.class).putExtra(FROM, url("/tones/beep.mp3"))
                .putExtra(TO, next.getPath())).startCommand(0, 2);   // queued behind it
        controller.get().onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(FROM, url), 0, 3);
        if (shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();   // as Android destroys a service that stopped itself
        }
        release.countDown();
        long deadline = System.currentTimeMillis() + 60000;
        // The worker's own CANCELLED carries the request's TO_PATH; the service stops once the queue is done.
        while (!cancelledByWorker() || got("FileDownloader.broadcast.DOWNLOADED") == null
                || !shadowOf(controller.get()).isStoppedBySelf()) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        assertFalse(file.exists());
        assertEquals(next.getPath(), got("FileDownloader.broadcast.DOWNLOADED").getStringExtra(TO));
        assertArrayEquals(TONE, Files.readAllBytes(next.toPath()));
        assertNull(got("FileDownloader.broadcast.ERROR"));   // the cancel is no download request
        controller.destroy();
    }

    /**
     * Only a CANCELLED broadcast that carries TO counts, because the worker's own CANCELLED
     * carries the request's TO_PATH.
     */
    private boolean cancelledByWorker() {
        device.idle();
        for (Intent intent : seen) {
            if (intent.getAction().equals(P + "FileDownloader.broadcast.CANCELLED") && intent.hasExtra(TO)) {
                return true;
            }
        }
        return false;
    }

    /** Asks the running cache service to download the path; returns its address. */
    private String cached(String path) {
        String url = url(path);
        device.app.startService(cacheIntent("DOWNLOAD").putExtra(FROM, url));
        device.run();
        return url;
    }

    /** Downloads through the cache service a path that must fail; returns the downloader's message. */
    private String failedDownload(String path) {
        // The failing path still goes through cached, so the cache's error handling is what the
        // test checks.
        AudioCacheService cache = device.service(AudioCacheService.class);
        String url = cached(path);
        assertEquals(CacheItem.CacheItemState.ERROR, cache.getItem(url).state);
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getItemPath(url)).exists());
        return got("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind(AudioCacheService service) {
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(
                new Intent(device.app, AudioCacheService.class))).serviceRef.get();
        assertSame(service, bound);
        return bound;
    }

    private Intent cacheIntent(String action) {
        // An explicit intent to AudioCacheService with the action "…AudioCache.action." plus the
        // given name and no data uri.
        return new Intent(P + "AudioCache.action." + action, null, device.app, AudioCacheService.class);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The last broadcast seen with that action, or null. */
    private Intent got(String action) {
        // The latest match is returned, because an action such as DOWNLOADED can be broadcast more
        // than once in a test.
        device.idle();
        for (int i = seen.size() - 1; i >= 0; i--) {
            if (seen.get(i).getAction().equals(P + action)) {
                return seen.get(i);
            }
        }
        return null;
    }
}
