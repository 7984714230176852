/*
 * Tests the playlist manager service's expand, load, save and cancel actions against a local HTTP
 * server that serves an M3U list and a slow list held back by a latch. TestManager replaces the
 * manager's string arrays, so the second track is a remote playlist on that server. A receiver
 * collects the manager's broadcasts, and await polls them, removing each match so that broadcasts
 * with the same name can be awaited in turn. Tests set and read the playlist held statically by
 * Audio227082_PlaylistManager.
 */
package net.talnevik.soundtrackofpes2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String MANAGER = "net.talnevik.soundtrackofpes2018.Audio227082.PlaylistManager.";
	private static final String EXTRA = "net.talnevik.soundtrackofpes2018.PlaylistManager.extra.";
	private static final String FILENAME = "Audio227082_playlist.json";

	/** The playlist arrays the manager reads: an asset track and a remote playlist entry. */
	static String[] trackFiles;

	/** The manager, reading the test's track arrays in place of the app's. */
	public static class TestManager extends Audio227082_PlaylistManager {
		@Override
		public Resources getResources() {
			Resources base = super.getResources();
			// A wrapper over the real Resources. Track files come from trackFiles, track types are
			// asset and playlist, and any other array id, such as titles or descriptions, gives
			// First and Radio.
			return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					if (id == R.array.Audio227082_track_files) {
						return trackFiles;
					} else if (id == R.array.Audio227082_track_types) {
						return new String[] { "asset", "playlist" };
					}
					return new String[] { "First", "Radio" };
				}
			};
		}
	}

	private final Context app = org.robolectric.RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final CountDownLatch requested = new CountDownLatch(1);
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list.m3u", exchange -> {
			// One entry has an EXTINF title and an absolute URL, and one is a relative name with
			// no title. The tests expect base + "b.mp3" and the configured title "Radio" for the
			// second.
			byte[] body = ("#EXTM3U\n#EXTINF:-1,Song A\n" + base + "a.mp3\nb.mp3\n").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/slow.m3u", exchange -> {
			// Signals that the request reached the server, so the test can send the cancel while
			// the expansion is still blocked here.
			requested.countDown();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Answers once the cancel is sent, so the expansion ends with a playlist that the
			// cancel must still win over.
			byte[] body = ("#EXTM3U\n" + base + "a.mp3\n").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// base is set after start, but the handlers read it only when a request arrives, and
		// requests come after this line.
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		trackFiles = new String[] { "track_1.wav", base + "list.m3u" };

		// Only these five manager actions are collected; anything else the manager broadcasts is
		// ignored.
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(MANAGER + "broadcast." + name);
		}
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	/** Waits, a bounded time, for the manager's worker to broadcast the named action. */
	private Intent await(String name) throws InterruptedException {
		// At most 500 rounds of 20 ms. Each round idles the main looper so that broadcasts sent
		// from the worker reach the receiver. Removing the match and returning at once ends the
		// loop before the list is iterated again.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : broadcasts) {
				if ((MANAGER + "broadcast." + name).equals(intent.getAction())) {
					broadcasts.remove(intent);
					return intent;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no " + name + " broadcast; got " + broadcasts);
	}

	private ServiceController<TestManager> expand() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		// A playlist with only this key is made current before EXPAND, and the expansion reports
		// the same key as PLAYLIST_ID.
		expander.key = "Audio227082/playlist_704655_652434_227082";
		Audio227082_PlaylistManager.setPlaylist(expander.build());
		Intent intent = new Intent(MANAGER + "action.EXPAND", null, app, TestManager.class);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio227082_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio227082_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio227082_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio227082_track_types);
		intent.putExtra(EXTRA + "FILENAME", FILENAME);
		// Asks the manager to save after it expands, so a PLAYLIST_SAVED broadcast follows
		// PLAYLIST_EXPANDED.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return Robolectric.buildService(TestManager.class).create().withIntent(intent).startCommand(0, 1);
	}

	private void load(long maxAge) {
		Intent intent = new Intent(MANAGER + "action.LOAD", null, app, TestManager.class);
		intent.putExtra(EXTRA + "FILENAME", FILENAME);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		Robolectric.buildService(TestManager.class).create().withIntent(intent).startCommand(0, 1);
	}

	@Test
	public void refreshExpandsTheRemotePlaylistIntoTheScreenAndSavesIt() throws Exception {
		AppHost host = new AppHost();
		// The manager is registered in host.services under its class name, as a TestManager
		// controller, so the refresh from the screen reads the overridden arrays.
		host.services.put(Audio227082_PlaylistManager.class.getName(), Robolectric.buildService(TestManager.class).create());
		Audio227082 screen = host.startScreen().get();
		MenuItem refresh = new RoboMenuItem(R.id.refresh);
		screen.onOptionsItemSelected(refresh);
		host.idle();

		Intent expanded = await("PLAYLIST_EXPANDED");
		assertEquals("Audio227082/playlist_704655_652434_227082", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist playlist = Audio227082_PlaylistManager.getPlaylist();
		// Three items: the asset track plus the two entries from the M3U list. The untitled entry
		// is a STREAM.
		assertEquals(3, playlist.size());
		assertEquals(base + "a.mp3", playlist.uriAt(1));
		assertEquals("Song A", playlist.itemAt(1).title);
		assertEquals(base + "b.mp3", playlist.uriAt(2));
		assertEquals("Radio", playlist.itemAt(2).title);
		assertEquals(AudioItem.Source.STREAM, playlist.itemAt(2).source);

		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.measure(0, 0);
		recycler.layout(0, 0, 480, 800);
		assertEquals("Song A", ((TextView) recycler.getChildAt(1).findViewById(R.id.row_title)).getText().toString());

		assertEquals(FILENAME, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(new File(app.getFilesDir(), FILENAME).exists());
		// readStatus must report SAVED once the file is written.
		assertEquals(PlaylistStatus.SAVED, Audio227082_PlaylistManager.readStatus(screen));
	}

	@Test
	public void loadGivesTheSavedPlaylistWithinMaxAgeAndOtherwiseSaysWhy() throws Exception {
		// With no saved file yet, a load reports NOT_FOUND.
		load(0);
		assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		expand();
		await("PLAYLIST_SAVED");
		Playlist saved = Audio227082_PlaylistManager.getPlaylist();
		saved.setCurrentIndex(2);
		saved.shuffle();

		// Clearing the static playlist first means a non-null result can only come from the load.
		Audio227082_PlaylistManager.setPlaylist(null);
		load(24 * 60 * 60 * 1000L);
		await("PLAYLIST_LOADED");
		Playlist loaded = Audio227082_PlaylistManager.getPlaylist();
		assertNotNull(loaded);
		assertTrue(loaded.isSameAs(saved));
		assertEquals(saved.items, loaded.items);
		assertEquals(saved.folder, loaded.folder);

		// A max age of one day accepts the file just saved. After a 5 ms sleep, a max age of 1 ms
		// rejects the same file as STALE.
		Thread.sleep(5);
		load(1);
		assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void saveWritesWhatLoadGivesBackWhole() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.key = "Audio227082/playlist_704655_652434_227082";
		expander.setTracks(new String[] { "a.wav", "http://h/b.mp3" }, new String[] { "A", "B" },
				new String[] { "a", null }, new String[] { "asset", "live" });
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		expander.ownerClassName = Audio227082.class.getName();
		Playlist playlist = expander.build();
		// Shuffle order, cursor, player state, repeat mode, owner class and an edited artist are
		// set so that each is checked after loading.
		playlist.shuffle();
		playlist.setCurrentIndex(1);
		playlist.playerState = AudioService.PlayerState.Paused;
		playlist.items.get(1).artist = "Band";
		Audio227082_PlaylistManager.setPlaylist(playlist);

		Intent intent = new Intent(MANAGER + "action.SAVE", null, app, TestManager.class);
		intent.putExtra(EXTRA + "FILENAME", FILENAME);
		Robolectric.buildService(TestManager.class).create().withIntent(intent).startCommand(0, 1);
		await("PLAYLIST_SAVED");
		load(0);
		await("PLAYLIST_LOADED");

		Playlist loaded = Audio227082_PlaylistManager.getPlaylist();
		assertEquals(playlist.items, loaded.items);
		assertEquals(playlist.shuffledItems, loaded.shuffledItems);
		assertEquals(playlist.titles, loaded.titles);
		assertEquals(playlist.descriptions, loaded.descriptions);
		assertEquals(1, loaded.currentIndex());
		assertEquals(AudioService.PlayerState.Paused, loaded.playerState);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(Audio227082.class.getName(), loaded.ownerClassName);
		assertTrue(loaded.itemAt(1).source.isLive());
	}

	@Test
	public void anUnreachablePlaylistFailsTheExpansion() throws Exception {
		// No context answers /missing.m3u, so the server returns 404 and the expansion ends with
		// ERROR_EXPANDING.
		trackFiles = new String[] { "track_1.wav", base + "missing.m3u" };
		expand();
		assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception {
		trackFiles = new String[] { "track_1.wav", base + "slow.m3u" };
		ServiceController<TestManager> manager = expand();
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		// CANCEL is delivered on the same controller with start id 2 while the worker is blocked
		// on the slow list. The latch is then opened so a playlist still arrives, and the cancel
		// must still decide the outcome.
		manager.withIntent(new Intent(MANAGER + "action.CANCEL", null, app, TestManager.class)).startCommand(0, 2);
		release.countDown();
		assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio227082_PlaylistManager.readStatus(manager.get()));
	}
}
