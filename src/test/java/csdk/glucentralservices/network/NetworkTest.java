/*
 * Tests NetworkUtils and Downloader under Robolectric. The first test starts a local HTTPS server
 * through LocalHttps, whose handler echoes the method, the body and the X-Test header, or answers
 * 404 for /missing. It then checks sendRequest, downloadIntoFile and the error path for a plain
 * http URL. The second test drives Downloader through the shadow DownloadManager: it enqueues a
 * download, fakes the system finishing it into a cache file and broadcasts completion. It then
 * checks that the bytes reach the destination and that the listener hears success.
 */
package csdk.glucentralservices.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import testsupport.LocalHttps;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpsServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve() throws Exception {
        // The reply body is "METHOD body header", so assertions can confirm that all three were
        // sent. For example, POST with body "body" and X-Test "h" yields "POST body h".
        server = LocalHttps.start(exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            byte[] body = missing ? "no such file".getBytes(StandardCharsets.UTF_8)
                    : (exchange.getRequestMethod() + " " + new String(request, StandardCharsets.UTF_8)
                    + " " + exchange.getRequestHeaders().getFirst("X-Test")).getBytes(StandardCharsets.UTF_8);
            // Every reply carries X-Reply, including the 404, so header parsing can be checked.
            exchange.getResponseHeaders().add("X-Reply", "yes");
            // The length is announced up front, so the client reads a fixed-length body rather
            // than a chunked one.
            exchange.sendResponseHeaders(missing ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Test
    public void requestsAndDownloadsReachTheServerAndErrorsComeBack() throws Exception {
        serve();
        NetworkResponse ok = NetworkUtils.sendRequest("POST", new URL(LocalHttps.url(server, "/echo")),
                Collections.singletonMap("X-Test", "h"), "body", 5000);
        assertEquals(200, ok.code);
        assertEquals("POST body h", new String(ok.body, StandardCharsets.UTF_8));
        // The header is sent as "X-Reply" but read as "X-reply", so the returned header map must
        // match names regardless of case.
        assertEquals(Collections.singletonList("yes"), ok.headers.get("X-reply"));
        assertNull(ok.throwable);

        NetworkResponse missing = NetworkUtils.sendRequest("GET", new URL(LocalHttps.url(server, "/missing")),
                Collections.<String, String>emptyMap(), null, 5000);
        assertEquals(404, missing.code);
        assertEquals("no such file", new String(missing.body, StandardCharsets.UTF_8));

        File file = folder.newFile("got.txt");
        assertEquals(200, NetworkUtils.downloadIntoFile(new URL(LocalHttps.url(server, "/file")), file, 5000).code);
        // downloadIntoFile sends a GET with no body and no X-Test header. The echoed content is
        // therefore "GET", an empty body and "null", separated by two spaces.
        assertEquals("GET  null", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The 404 for /missing comes back through the returned code rather than as an exception.
        assertEquals(404, NetworkUtils.downloadIntoFile(new URL(LocalHttps.url(server, "/missing")), file, 5000).code);

        // This uses plain http on port 1. The test expects sendRequest to return code -1 with a
        // ClassCastException in throwable instead of throwing.
        NetworkResponse plainHttp = NetworkUtils.sendRequest("GET", new URL("http://127.0.0.1:1/"),
                Collections.<String, String>emptyMap(), null, 5000);
        assertEquals(-1, plainHttp.code);
        assertTrue(plainHttp.throwable instanceof ClassCastException);
    }

    @Test
    public void finishedDownloadIsCopiedAndHandedToListener() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Downloader downloader = new Downloader(context);
        downloader.init();
        final List<Boolean> results = new ArrayList<>();
        File dest = new File(folder.getRoot(), "out/data.bin");

        downloader.download("https://127.0.0.1/data.bin", dest.getPath(), (success, info) -> results.add(success));
        ShadowDownloadManager shadow = shadowOf(manager);
        // The download is handed to the system DownloadManager, which the shadow records as
        // exactly one enqueued request.
        assertEquals(1, shadow.getRequestCount());

        // the system finishes the download into its cache file
        File cache = folder.newFile("cache.bin");
        Files.write(cache.toPath(), new byte[] {1, 2, 3});
        android.database.Cursor cursor = manager.query(new DownloadManager.Query());
        cursor.moveToFirst();
        // The shadow assigns the id. Reading it back through a query ties the completion broadcast
        // to the request that Downloader made.
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadow.getRequest(id);
        // Pointing the request at the cache file and marking it successful plays the system's
        // finished download, which Downloader then copies into dest.
        request.setDestinationUri(Uri.fromFile(cache));
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The completion broadcast is delivered on the main looper, which must be idled before the
        // listener's result can be checked.
        ShadowLooper.idleMainLooper();

        assertEquals(Collections.singletonList(true), results);
        // dest sits in an out/ folder the test never created, so the copy also has to create
        // missing parent directories.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(dest.toPath()));
        downloader.destroy();
    }
}
