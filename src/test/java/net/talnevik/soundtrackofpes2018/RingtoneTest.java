/*
 * Picks the ringtone, notification and alarm entries from the screen's context menu and checks the
 * result. Choices the screen accepts go to SetRingtoneService, which answers with a RINGTONE_SET
 * or ERROR broadcast. On success the system default sound for that type points to a MediaStore row
 * whose folder, file name and bytes match the source track. Choices the screen refuses show a
 * toast and start no service. choose also answers the storage permission request. awaitBroadcast
 * polls because the service's work finishes off the main thread.
 */
package net.talnevik.soundtrackofpes2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Prefix of the service's broadcast actions: awaitBroadcast appends RINGTONE_SET or ERROR to
	 * it.
	 */
	private static final String SERVICE = "net.talnevik.soundtrackofpes2018.SetRingtoneService.";
	private AppHost host;
	private Audio227082 screen;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		screen = host.startScreen().get();
		// Nothing in the app sets these yet; the menu offers the entries only when they are true.
		for (String name : new String[] { "ringtoneAllowed", "notificationAllowed", "alarmAllowed" }) {
			// The fields are private and set through reflection, so renaming any of them makes
			// this throw NoSuchFieldException.
			Field allowed = Audio227082.class.getDeclaredField(name);
			allowed.setAccessible(true);
			allowed.setBoolean(screen, true);
		}
		// Storage is mounted by default, so only the test that removes it on purpose gets the
		// no-storage toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
		// Clears the playlist set through the static Audio227082_PlaylistManager.setPlaylist, so a
		// playlist loaded by one test does not carry into the next.
		Audio227082_PlaylistManager.setPlaylist(null);
	}

	@Test
	public void chosenTrackBecomesDefaultRingtoneAndAlarm() throws Exception {
		// Group 1 is ringtone, and row 0 of the default playlist is the asset track_1.wav. Its
		// copy is expected in the Ringtones folder.
		choose(1, 0);
		awaitBroadcast("RINGTONE_SET");
		assertCopy(RingtoneManager.TYPE_RINGTONE, "Ringtones", "track_1.wav", asset("Audio227082/track_1.wav"));
		choose(3, 2);
		// awaitBroadcast clears the recorded intents once it finds a match, so this second wait
		// cannot be met by the first broadcast.
		awaitBroadcast("RINGTONE_SET");
		assertCopy(RingtoneManager.TYPE_ALARM, "Alarms", "track_3.wav", asset("Audio227082/track_3.wav"));
	}

	@Test
	public void remoteTrackIsCopiedAndAMissingOneGivesError() throws Exception {
		byte[] tone = asset("Audio227082/track_2.wav");
		// Port 0 on loopback picks any free port. Only /tone.wav has a handler, so the second
		// track's request fails.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/tone.wav", exchange -> {
			exchange.sendResponseHeaders(200, tone.length);
			exchange.getResponseBody().write(tone);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		host.loadPlaylist(new String[] { base + "/tone.wav", base + "/missing.wav" }, new String[] { "stream", "stream" });
		choose(2, 0);
		awaitBroadcast("RINGTONE_SET");
		assertCopy(RingtoneManager.TYPE_NOTIFICATION, "Notifications", "tone.wav", tone);
		// Kept so we can check that the failed copy below leaves the notification default
		// unchanged.
		Uri set = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);

		choose(2, 1);
		awaitBroadcast("ERROR");
		assertEquals(set, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
		// After the ERROR broadcast, MediaStore still holds exactly one audio row, the first copy,
		// so the failed download added nothing.
		try (Cursor rows = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			assertEquals(1, rows.getCount());
		}
	}

	@Test
	public void screenChecksGiveToastsAndStartNothing() {
		// Row 0 is an asset and row 1 is a live stream. Port 9 is never contacted, because every
		// check here fails on the screen side first.
		host.loadPlaylist(new String[] { "track_1.wav", "http://127.0.0.1:9/live" }, new String[] { "asset", "live" });
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(1, 0);
		assertEquals("Unable to set the ringtone: no external storage", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		choose(3, 1);
		assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
		// With storage back and an asset track, setting the ringtone is refused only because the
		// device type is now PHONE_TYPE_NONE.
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		choose(1, 0);
		assertEquals("Unable to set a ringtone on a device that is not a phone", ShadowToast.getTextOfLatestToast());
		// None of the three refused choices put SetRingtoneService into the host's map of started
		// services.
		assertFalse(host.services.containsKey(SetRingtoneService.class.getName()));
	}

	/**
	 * Chooses the row's entry (group 1 ringtone, 2 notification, 3 alarm). The first time the
	 * screen asks for storage, the user grants it and Android remembers that.
	 */
	private void choose(int group, int index) {
		// The item id is the playlist row and the group id picks the kind of sound.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		// Only the first choice in a test finds the permission missing. Once granted it stays, so
		// later calls skip this block. The screen must use the group as its request code, because
		// onRequestPermissionsResult is given that code to resume the pending choice.
		if (host.app.checkSelfPermission(storage[0]) != PackageManager.PERMISSION_GRANTED) {
			assertEquals(group, shadowOf(screen).getLastRequestedPermission().requestCode);
			shadowOf(host.app).grantPermissions(storage);
			screen.onRequestPermissionsResult(group, storage, new int[] { PackageManager.PERMISSION_GRANTED });
		}
		host.idle();
	}

	private void awaitBroadcast(String action) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about five seconds. Each round sleeps to give the service's
		// worker time, then idles the main looper so that work posted there runs.
		for (int i = 0; i < 500; i++) {
			for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
				if (intent.getAction().equals(SERVICE + action)) {
					shadowOf(host.app).clearBroadcastIntents();
					return;
				}
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		throw new AssertionError("no " + action);
	}

	private void assertCopy(int type, String folder, String name, byte[] audio) throws IOException {
		// The default URI for the type points at the copied row. RELATIVE_PATH holds its folder,
		// for example Ringtones, and DISPLAY_NAME holds the file name.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
		String[] columns = { MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME };
		try (Cursor row = host.app.getContentResolver().query(uri, columns, null, null, null)) {
			row.moveToFirst();
			assertEquals(folder, row.getString(0));
			assertEquals(name, row.getString(1));
		}
		// Compares the whole copied file with the source bytes, not just its size.
		assertArrayEquals(audio, read(host.app.getContentResolver().openInputStream(uri)));
	}

	private byte[] asset(String path) throws IOException {
		return read(host.app.getAssets().open(path));
	}

	/**
	 * Reads in 8 KiB chunks until read returns -1. The try block closes the stream it was given.
	 */
	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try (InputStream input = in) {
			for (int n; (n = input.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		}
		return out.toByteArray();
	}
}
