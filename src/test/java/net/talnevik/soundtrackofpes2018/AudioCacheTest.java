/*
 * Exercises the audio cache service end to end under Robolectric, against a local HTTP server on a
 * free port that serves a whole track, an HTML page and a slow track held back by a latch. A
 * receiver registered in start records the listed cache and saver broadcasts in arrival order.
 * Tests drive the service either through the bound object or through startService intents, then
 * poll with waitFor, which idles the host until a broadcast or status appears. The heard list, the
 * accept field and the release latch are shared between the server thread, the receiver and the
 * test. stop opens the latch before stopping the server so that a held slow response can end.
 */
package net.talnevik.soundtrackofpes2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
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
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private static final String APP = "net.talnevik.soundtrackofpes2018.";
	private static final String EXTRA = APP + "extra.";
	/**
	 * Filled with (byte) i, so the content cycles through all 256 byte values: index 200 holds -56
	 * and index 256 holds 0 again. A byte-for-byte comparison therefore catches a truncated,
	 * shifted or reordered download.
	 */
	private static final byte[] TRACK = new byte[100000];

	static {
		for (int i = 0; i < TRACK.length; i++)
			TRACK[i] = (byte) i;
	}

	/**
	 * JUnit makes a new instance for each test, so each test gets its own host, broadcast list and
	 * latch.
	 */
	private final AppHost host = new AppHost();
	private final List<Intent> heard = new ArrayList<>();
	/**
	 * Opened at most once, by the cancel test or by stop; until then the slow handler waits up to
	 * 10 s.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	/**
	 * The Accept header of the latest /track.mp3 request, written on the server's thread and read
	 * by the test after waitFor.
	 */
	private String accept;

	@Before
	public void start() throws IOException {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "LOADED"})
			filter.addAction(APP + "AudioCache.broadcast." + name);
		filter.addAction(APP + "AudioCacheSaver.broadcast.SAVED");
		// Each category on an intent must also be in the filter, so adding DEFAULT lets broadcasts
		// that carry that category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
		// Port 0 lets the system choose a free port; url() reads the chosen one back from the
		// server.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", exchange -> {
			accept = exchange.getRequestHeaders().getFirst("Accept");
			reply(exchange, "audio/mpeg", TRACK);
		});
		// Answers 200 with an HTML type, so an error here can come only from the content type and
		// not from the status.
		server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8", "<html/>".getBytes()));
		// sends a part, then the rest once the test releases it
		server.createContext("/slow.mp3", exchange -> {
			// A length of 0 makes the response chunked with no Content-Length. The first 1000
			// bytes are flushed so the client can reach DOWNLOADING while the rest waits on the
			// latch.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(TRACK, 0, 1000);
			exchange.getResponseBody().flush();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.getResponseBody().write(TRACK);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		// Opens the latch first, so a slow handler still waiting returns now instead of blocking
		// for up to 10 s.
		release.countDown();
		server.stop(0);
	}

	private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// The exact length is sent as Content-Length, so the client knows where the body ends.
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Sends an AudioCache action the way the screen does when the service is not bound. */
	private void send(String action, String uri) {
		// An explicit component plus the prefixed action name, with the URI in the FROM_URI extra.
		host.app.startService(new Intent(APP + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", uri));
	}

	/** The last broadcast heard with this action (after the app's prefix), or null. */
	private Intent heard(String action) {
		// Keeps overwriting, so the latest match wins; a test that repeats an action must clear
		// heard first.
		Intent last = null;
		for (Intent intent : heard)
			if (intent.getAction().equals(APP + action))
				last = intent;
		return last;
	}

	private List<String> statuses(String uri) {
		List<String> statuses = new ArrayList<>();
		for (Intent intent : heard)
			if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(EXTRA + "FILE")))
				statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
		return statuses;
	}

	/** Runs the app, its services' threads and the server until done holds; 10 s at most. */
	private void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 20 ms, about 10 s; each round idles the host so that queued
		// broadcasts and service work get delivered.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			host.idle();
		}
		// The condition is checked once more, so a timeout fails as an assertion instead of
		// returning quietly.
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void downloadLandsInCacheAndSecondDownloadFindsIt() throws Exception {
		String uri = url("/track.mp3");
		AudioCacheService service = host.cache.get();
		// as the screen's group 11 asks the bound service
		service.download(uri, false, true);
		waitFor(() -> heard("AudioCache.broadcast.DOWNLOADED") != null);
		// For this call, the DOWNLOADED broadcast must carry AUTOPLAY set to true.
		assertTrue(heard("AudioCache.broadcast.DOWNLOADED").getBooleanExtra(EXTRA + "AUTOPLAY", false));
		File file = new File(service.getPath(uri));
		assertEquals(new File(service.getCachePath()), file.getParentFile());
		assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
		assertEquals("audio/*", accept);
		assertTrue(service.isCached(uri));

		// A second request for the same URI, sent by intent, must be answered from the cache with
		// the same file path in TO_PATH.
		send("DOWNLOAD", uri);
		waitFor(() -> heard("AudioCache.broadcast.ALREADY_IN_CACHE") != null);
		assertEquals(file.getPath(), heard("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		// Across both requests there is no second QUEUED or DOWNLOADING, so the cached hit does
		// not download again.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "READY"), statuses(uri));
	}

	@Test
	public void htmlAnswerAnd404EndInErrorWithMessage() throws Exception {
		// Two cases. /page.mp3 answers with HTML, and /missing.mp3 has no context, so the server
		// answers 404. The ERROR broadcast's FILE extra must contain "text/html" or "404"
		// respectively.
		for (String[] answer : new String[][] {{"/page.mp3", "text/html"}, {"/missing.mp3", "404"}}) {
			String uri = url(answer[0]);
			// Clearing is needed because heard() would otherwise find the previous case's ERROR at
			// once.
			heard.clear();
			send("DOWNLOAD", uri);
			waitFor(() -> heard("AudioCache.broadcast.ERROR") != null);
			assertTrue(heard("AudioCache.broadcast.ERROR").getStringExtra(EXTRA + "FILE").contains(answer[1]));
			assertEquals(CacheItem.Status.ERROR, host.cache.get().getStatus(uri));
			// A failed download must leave no file at the cache path.
			assertFalse(new File(host.cache.get().getPath(uri)).exists());
		}
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception {
		String uri = url("/slow.mp3");
		send("DOWNLOAD", uri);
		AudioCacheService service = host.cache.get();
		// DOWNLOADING is reached after the first 1000 bytes, while the server still holds back the
		// rest.
		waitFor(() -> service.getStatus(uri) == CacheItem.Status.DOWNLOADING);
		// as the screen's group 13 sends it
		Intent cancel = new Intent(APP + "FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
		service.startService(cancel.putExtra(EXTRA + "FROM_URI", uri));
		// Idling delivers the cancel before the rest of the body is released, so the download must
		// end CANCELLED and not DOWNLOADED.
		host.idle();
		release.countDown();
		waitFor(() -> service.getStatus(uri) == CacheItem.Status.CANCELLED);
		assertFalse(new File(service.getPath(uri)).exists());
		assertFalse(service.isCached(uri));
	}

	@Test
	public void deleteRemovesFile() throws Exception {
		String uri = url("/track.mp3");
		send("DOWNLOAD", uri);
		waitFor(() -> heard("AudioCache.broadcast.DOWNLOADED") != null);
		File file = new File(host.cache.get().getPath(uri));
		send("DELETE", uri);
		waitFor(() -> heard("AudioCache.broadcast.DELETED") != null);
		assertFalse(file.exists());
		assertFalse(host.cache.get().isCached(uri));
		// After a delete, the URI stays known with status READY, but nothing is cached.
		assertEquals(CacheItem.Status.READY, host.cache.get().getStatus(uri));
	}

	@Test
	public void savedCacheLoadsInNewService() throws Exception {
		String uri = url("/track.mp3");
		send("DOWNLOAD", uri);
		waitFor(() -> heard("AudioCache.broadcast.DOWNLOADED") != null);
		String path = host.cache.get().getPath(uri);
		// A second URI that was never downloaded, marked PAUSED, checks that entries with no file
		// also survive saving and loading.
		host.cache.get().setStatus("http://127.0.0.1/other.mp3", CacheItem.Status.PAUSED);
		Intent save = new Intent(APP + "AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.dat");
		host.cache.withIntent(save).startCommand(0, 1);
		// On a device the map reaches the saver through a Parcel.
		Parcel parcel = Parcel.obtain();
		// The saver intent that the service started is written to a Parcel and read back, as
		// happens on a device. This checks that the cache map survives parceling.
		shadowOf(host.app).getNextStartedService().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent toSaver = Intent.CREATOR.createFromParcel(parcel);
		// Parcelable extras of the app's own classes need this class loader when they are
		// unparceled.
		toSaver.setExtrasClassLoader(getClass().getClassLoader());
		Robolectric.buildService(AudioCacheSaver.class).create().withIntent(toSaver).startCommand(0, 1);
		waitFor(() -> heard("AudioCacheSaver.broadcast.SAVED") != null);
		// The old service is destroyed so that the new one can get its state only from saved.dat.
		host.cache.destroy();

		ServiceController<AudioCacheService> next = Robolectric.buildService(AudioCacheService.class).create();
		next.withIntent(new Intent(APP + "AudioCache.action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved.dat")).startCommand(0, 1);
		waitFor(() -> heard("AudioCache.broadcast.LOADED") != null);
		AudioCacheService service = next.get();
		assertEquals("saved.dat", service.currentFile);
		assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(uri));
		assertTrue(service.isCached(uri));
		assertEquals(path, service.getPath(uri));
		assertEquals(CacheItem.Status.PAUSED, service.getStatus("http://127.0.0.1/other.mp3"));
	}

	@Test
	public void loadAskedDuringSaveStartsWhenSaveEnds() throws Exception {
		AudioCacheService service = host.cache.get();
		service.setStatus("http://127.0.0.1/a.mp3", CacheItem.Status.PAUSED);
		// Save and load are asked back to back. Only the saver has been started, so the load waits
		// until the save ends.
		service.saveCache("both.dat");
		service.loadCache("both.dat");
		assertEquals(1, shadowOf(host.app).getAllStartedServices().size());
		assertEquals(AudioCacheSaver.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
		waitFor(() -> heard("AudioCache.broadcast.LOADED") != null);
		assertEquals("both.dat", service.currentFile);
		assertEquals(CacheItem.Status.PAUSED, service.getStatus("http://127.0.0.1/a.mp3"));
	}

	@Test
	public void unreadableCacheFileGivesErrorAndKeepsCache() throws Exception {
		// A file in the app's files directory that holds text instead of a saved cache.
		Files.write(host.app.getFileStreamPath("bad.dat").toPath(), "not a cache".getBytes());
		AudioCacheService service = host.cache.get();
		service.setStatus("http://127.0.0.1/a.mp3", CacheItem.Status.QUEUED);
		host.app.startService(new Intent(APP + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + "FILENAME", "bad.dat"));
		waitFor(() -> heard("AudioCache.broadcast.ERROR") != null);
		assertNull(heard("AudioCache.broadcast.LOADED"));
		// The failed load must leave currentFile unset and keep the item that was already in
		// memory.
		assertEquals("", service.currentFile);
		assertTrue(service.hasItem("http://127.0.0.1/a.mp3"));
	}

	@Test
	public void screenLoadsItsCacheWhichServiceSavesOnDestroy() throws Exception {
		// Starting the screen alone makes the service load the screen's cache file, and destroying
		// the service saves that file again.
		host.startScreen();
		waitFor(() -> heard("AudioCache.broadcast.LOADED") != null);
		assertEquals("Audio227082_cache.dat", heard("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals("Audio227082_cache.dat", host.cache.get().currentFile);
		host.cache.destroy();
		waitFor(() -> heard("AudioCacheSaver.broadcast.SAVED") != null);
		assertTrue(host.app.getFileStreamPath("Audio227082_cache.dat").exists());
	}
}
