/*
 * Tests the track info dialog that context menu group 6 opens for a row. Asset tracks show the
 * title from their metadata tags. Stream tracks show what their icy headers give, and live tracks
 * also show counts from the server's status page. Each test starts a LiveStreamServer on a free
 * loopback port and a fresh screen. Because the info is fetched by TrackInfoTask off the main
 * thread, trackInfo polls until the AlertDialog replaces the progress dialog. Cancelling that
 * progress dialog must cancel the task.
 */
package net.talnevik.soundtrackofpes2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import stubs.LiveStreamServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private AppHost host;
	private Audio227082 screen;
	private LiveStreamServer live;
	private String uri;

	@Before
	public void setUp() throws Exception {
		// Port 0 picks a free port. Bitrate is left at its default of 128, which the live test
		// expects in its status text.
		live = LiveStreamServer.start(0, "name=PES Radio", "description=Football all day", "max=50", "song=Anthem, live");
		uri = "http://127.0.0.1:" + live.port() + "/";
		host = new AppHost();
		screen = host.startScreen().get();
	}

	@After
	public void tearDown() {
		live.stop();
		Audio227082_PlaylistManager.setPlaylist(null);
	}

	@Test
	public void assetTrackInfoShowsTitleFromItsTags() throws Exception {
		// The retriever's tags are keyed by the asset's place in the app's package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor track = host.app.getAssets().openFd("Audio227082/track_1.wav")) {
			DataSource source = DataSource.toDataSource(track.getFileDescriptor(), track.getStartOffset(), track.getLength());
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Opening Theme (tagged)");
		}
		Dialog dialog = trackInfo(0);
		assertEquals("Opening Theme (tagged)", text(dialog, R.id.title_text));
		// With only a title tag, the other tag fields and the SHOUTcast and description views are
		// all hidden.
		for (int id : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_heading, R.id.shoutcast_text, R.id.description_text }) {
			assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
		}
		dismiss(dialog);
		// Row 1 has no title tag, so the app's no-title string is shown instead.
		assertEquals(host.app.getString(R.string.track_has_no_title), text(trackInfo(1), R.id.title_text));
	}

	@Test
	public void streamTrackInfoShowsWhatItsHeadersSay() throws Exception {
		// For a stream track, icy-name becomes the title and icy-description the description. No
		// status page is read, so the SHOUTcast text stays hidden.
		host.loadPlaylist(new String[] { uri }, new String[] { "stream" });
		Dialog dialog = trackInfo(0);
		assertEquals("PES Radio", text(dialog, R.id.title_text));
		assertEquals("Football all day", text(dialog, R.id.description_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void liveTrackInfoShowsServerStatus() throws Exception {
		host.loadPlaylist(new String[] { uri }, new String[] { "live" });
		// Opens one raw listener on "/". Reading a few bytes waits until the server has begun its
		// reply, and the server counts a listener before sending headers, so the status shows 1
		// current, 1 peak and 1 unique address.
		try (Socket listener = new Socket("127.0.0.1", live.port())) {
			listener.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
			InputStream in = listener.getInputStream();
			in.read(new byte[16]);
			Dialog dialog = trackInfo(0);
			// The title joins the station name and the current song with a blank line. The song
			// keeps its comma even though the status line is comma-separated.
			assertEquals("PES Radio\n\nAnthem, live", text(dialog, R.id.title_text));
			assertEquals("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 50\nBitrate: 128 kbps",
					text(dialog, R.id.shoutcast_text));
			dismiss(dialog);
		}
		// Once the server is stopped, the status page cannot be read, so the SHOUTcast text is
		// hidden.
		live.stop();
		Dialog dialog = trackInfo(0);
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void cancellingProgressStopsTheTask() throws Exception {
		TrackInfoTask task;
		// The socket accepts connections but never sends anything, so the task's request waits
		// until the socket closes.
		try (ServerSocket silent = new ServerSocket(0)) {
			host.loadPlaylist(new String[] { "http://127.0.0.1:" + silent.getLocalPort() + "/" }, new String[] { "stream" });
			select(0);
			task = screen.trackInfoTask;
			// The latest dialog at this point is the progress dialog shown while the task runs.
			ShadowDialog.getLatestDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(task.isCancelled());
		}
		// Closing the silent server ends the task's wait: what it got is not shown.
		for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// No info dialog opened after the cancel. The last dialog is still the progress one, and
		// it is no longer showing.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private void select(int index) {
		RoboMenuItem item = new RoboMenuItem(index);
		// Group 6 is the Track info entry and the item id is the row.
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Chooses "Track info" for the row and waits for the info dialog.
	 */
	private Dialog trackInfo(int index) throws InterruptedException {
		select(index);
		// Polls for up to about five seconds, idling the main looper each round so the task's
		// result can reach the UI and open the dialog.
		for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Robolectric prepares a managed dialog only when it makes it: the next one is made anew.
	 */
	private void dismiss(Dialog dialog) {
		dialog.dismiss();
		screen.removeDialog(2);
	}

	private static String text(Dialog dialog, int id) {
		// Only works for view ids that are TextViews in the dialog's layout; any other view makes
		// the cast throw.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
