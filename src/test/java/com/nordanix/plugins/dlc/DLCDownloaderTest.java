/*
 * Runs DLCDownloader against a local HttpServer that serves files under /dlc/ and answers 404 for
 * unknown names. level.pak breaks off half way on its first request and honours Range afterwards,
 * which exercises resuming. chunked.pak exercises a body with no declared length, and slow.pak
 * blocks until the test releases it, which exercises abort. setUp must build the activity before
 * DLCDownloader.init, and each test polls isDownloading until the background work ends before it
 * checks the files on disk.
 */
package com.nordanix.plugins.dlc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.playfirst.pfgamelibsx.PFNativeActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DLCDownloaderTest {
	/**
	 * Filled in setUp with the low byte of each index, so a resumed download that joins at the
	 * wrong offset fails the byte-for-byte comparison.
	 */
	private static final byte[] LEVEL = new byte[20000];
	private HttpServer server;
	/** Range header of each request for level.pak ("" when none). */
	private final List<String> ranges = new CopyOnWriteArrayList<>();
	/**
	 * Holds the slow.pak handler open. tearDown counts it down so handler threads never sit out
	 * the full 10-second wait.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private File target;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < LEVEL.length; i++) {
			LEVEL[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port, which baseUrl reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets a blocked slow.pak handler run alongside other requests instead of
		// stalling them.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.createContext("/dlc/", this::serve);
		server.start();
		// the engine's activity loads the game library and hands itself to Cocos2dxHelper
		Robolectric.buildActivity(PFNativeActivity.class).setup();
		DLCDownloader.init(42L);
		target = Files.createTempDirectory("dlc").toFile();
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	/** level.pak: the first answer stops half way, later ones honour Range; chunked.pak has no length; slow.pak waits for the test. */
	private void serve(HttpExchange exchange) throws java.io.IOException {
		// For example "/dlc/level.pak" becomes "level.pak".
		String name = exchange.getRequestURI().getPath().substring("/dlc/".length());
		try (OutputStream out = exchange.getResponseBody()) {
			if (name.equals("slow.pak")) {
				// Declares all 20000 bytes but sends only 100 and then blocks, so the download
				// stays in progress until it is aborted or released.
				exchange.sendResponseHeaders(200, LEVEL.length);
				out.write(LEVEL, 0, 100);
				out.flush();
				release.await(10, TimeUnit.SECONDS);
				return;
			}
			if (name.equals("chunked.pak")) {
				exchange.sendResponseHeaders(200, 0); // no length: chunked transfer
				out.write(LEVEL);
				return;
			}
			if (!name.equals("level.pak")) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			String range = exchange.getRequestHeaders().getFirst("Range");
			ranges.add(range == null ? "" : range);
			// The first request has no Range header; it gets 10000 of a declared 20000 bytes.
			if (range == null) {
				exchange.sendResponseHeaders(200, LEVEL.length);
				out.write(LEVEL, 0, LEVEL.length / 2);
				return; // the connection closes short of the length
			}
			// Removes every non-digit, so "bytes=10000-" gives 10000. This works only for
			// open-ended ranges of that form.
			int from = Integer.parseInt(range.replaceAll("\\D", ""));
			// For from = 10000 this sends "bytes 10000-19999/20000" with status 206 and a body of
			// 10000 bytes.
			exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (LEVEL.length - 1) + "/" + LEVEL.length);
			exchange.sendResponseHeaders(206, LEVEL.length - from);
			out.write(LEVEL, from, LEVEL.length - from);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that await cleared, so the server's worker thread can
			// see it.
			Thread.currentThread().interrupt();
		}
	}

	private String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/dlc";
	}

	/**
	 * Polls up to 200 times at 50 ms, about 10 seconds, and then fails if a download is still
	 * running.
	 */
	private static void awaitIdle() throws InterruptedException {
		for (int i = 0; i < 200 && DLCDownloader.isDownloading(); i++) {
			Thread.sleep(50);
		}
		assertFalse(DLCDownloader.isDownloading());
	}

	@Test
	public void downloadsResumeAPartialFileAndTellTheEngine() throws Exception {
		// missing.pak will get a 404, yet the call still returns true.
		assertTrue(DLCDownloader.downloadFiles(baseUrl(), target.getPath(), new String[] {"level.pak", "missing.pak"}));
		awaitIdle();

		assertArrayEquals(LEVEL, Files.readAllBytes(new File(target, "level.pak").toPath()));
		// The first request starts from scratch; the second must ask for a non-zero open range,
		// proving it resumed from the bytes already saved.
		assertEquals("", ranges.get(0));
		assertTrue(ranges.get(1).matches("bytes=\\d+-") && !ranges.get(1).equals("bytes=0-"));
		assertFalse(new File(target, "missing.pak").exists());
		// the results wait for the engine's thread (the native stand-in prints them)
		assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
		// Runs the queued result callbacks so they do not leak into the next test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aDownloadWithoutContentLengthIsWrittenWhole() throws Exception {
		DLCDownloader.downloadFiles(baseUrl(), target.getPath(), new String[] {"chunked.pak"});
		awaitIdle();

		assertArrayEquals(LEVEL, Files.readAllBytes(new File(target, "chunked.pak").toPath()));
	}

	@Test
	public void abortStopsTheDownloads() throws Exception {
		DLCDownloader.downloadFiles(baseUrl(), target.getPath(), new String[] {"slow.pak"});
		// Gives the worker time to receive the first 100 bytes and block on the server.
		Thread.sleep(300);
		assertTrue(DLCDownloader.isDownloading());

		DLCDownloader.abortCurrentDownload();
		// The flag must drop at once, while the server is still holding the connection.
		assertFalse(DLCDownloader.isDownloading());
		release.countDown();
		shadowOf(Looper.getMainLooper()).idle();
		// After an abort, the partial file must not be left under its final name.
		assertFalse(new File(target, "slow.pak").exists());
	}
}
