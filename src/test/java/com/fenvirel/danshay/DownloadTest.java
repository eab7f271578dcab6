/*
 * Tests the service's downloads against an in-process HTTP server bound to a loopback port that
 * the system picks. Each test builds a Host, which starts the service and records its local
 * broadcasts, then issues commands and checks the broadcasts, the cache state, the file on disk
 * and the Accept headers the server saw. It also checks that foreground mode has ended. The
 * server's handler chooses the body, content type and status from the request path alone, so the
 * path a test requests selects the case it exercises.
 */
package com.fenvirel.danshay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Downloads over HTTP from a server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Body served for every path ending in ".mp3"; the first test compares the downloaded file's
     * bytes against it.
     */
    private static final byte[] SONG = "ID3 not really a song".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    /**
     * The Accept header of each request in arrival order, so its size counts how many fetches
     * actually reached the server.
     */
    private final List<String> accepts = new ArrayList<>();

    @Before
    public void serve() throws Exception {
        // Port 0 asks the system for any free port, and url() reads the chosen port back, so no
        // test hard-codes one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            String path = exchange.getRequestURI().getPath();
            // For example, "/missing.mp3" gets this body with audio/mpeg but status 404, while
            // "/page.html" gets the HTML body with status 200.
            byte[] body = path.endsWith(".mp3") ? SONG : "<html></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // Headers, including the fixed body length, must be sent before anything is written to
            // the response body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadsThenFindsItInCache() throws Exception {
        Host host = new Host();
        // Loading a cache named "downloads.cache" first makes the service's later saves go to that
        // file, which the end of the test checks for.
        host.send(host.service, "LOAD_CACHE", "FILENAME", "downloads.cache");
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        // The autoplay intent is what should be broadcast once the file is downloaded, checked by
        // its action further down.
        host.send(host.service, "DOWNLOAD", "FROM_URI", url("/song.mp3"), "AUTOPLAY", true, "AUTOPLAY_INTENT", autoplay);

        // Exactly one request reached the server, and the downloader asked for audio content.
        assertEquals(List.of("audio/*"), accepts);
        String path = host.last("DOWNLOADED").getStringExtra(Host.EXTRA + "TO_PATH");
        assertEquals(path, host.service.getCachedPath(url("/song.mp3")));
        assertTrue(path.startsWith(host.service.getCacheDirectory()));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(host.service.isCached(url("/song.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, host.service.getItem(url("/song.mp3")).getStatus());
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(host.service).isForegroundStopped());
        // The last download's end saved the current cache file.
        assertTrue(host.app.getFileStreamPath("downloads.cache").isFile());

        // Already in cache, nothing fetched; OVERWRITE fetches it again.
        host.send(host.service, "DOWNLOAD", "FROM_URI", url("/song.mp3"));
        // A second plain request is answered from the cache with the same path, and the item's
        // status becomes READY rather than DOWNLOADED.
        assertEquals(path, host.last("ALREADY_IN_CACHE").getStringExtra(Host.EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, host.service.getItem(url("/song.mp3")).getStatus());
        // Still one entry, so the cached answer made no request; OVERWRITE below raises it to two.
        assertEquals(1, accepts.size());
        host.send(host.service, "DOWNLOAD", "FROM_URI", url("/song.mp3"), "OVERWRITE", true);
        assertEquals(2, accepts.size());
        // Both fetches ran as separate FileDownloader starts, counted by Host.run().
        assertEquals(2, host.startedCount(FileDownloader.class));
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void errorsReachTheClient() throws Exception {
        Host host = new Host();
        // Called directly rather than through send(), so run() must follow to execute the
        // downloader that the call queued.
        assertTrue(host.service.download(url("/page.html")));
        host.run();
        assertTrue(host.last("ERROR").getStringExtra(Host.EXTRA + "ERROR_MESSAGE").contains("text/html"));
        String path = host.last("DOWNLOADING").getStringExtra(Host.EXTRA + "TO_PATH");
        // The partial file at the path announced by DOWNLOADING is removed once the content type
        // is rejected.
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.Status.ERROR, host.service.getItem(url("/page.html")).getStatus());

        host.service.download(url("/missing.mp3"));
        host.run();
        assertTrue(host.last("ERROR").getStringExtra(Host.EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(url("/missing.mp3"), host.last("ERROR").getStringExtra(Host.EXTRA + "FILE"));

        // With the server stopped, the connection itself fails, so only the presence of a message
        // is checked, not its wording.
        server.stop(0);
        host.service.download(url("/gone.mp3"));
        host.run();
        assertEquals(url("/gone.mp3"), host.last("ERROR").getStringExtra(Host.EXTRA + "FILE"));
        assertNotNull(host.last("ERROR").getStringExtra(Host.EXTRA + "ERROR_MESSAGE"));
        assertTrue(shadowOf(host.service).isForegroundStopped());

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: download() refuses at once and no DOWNLOADED broadcast appears.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(host.service.download(url("/song.mp3")));
        assertNull(host.last("DOWNLOADED"));
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }
}
