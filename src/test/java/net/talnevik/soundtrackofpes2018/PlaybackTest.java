/*
 * Drives playback through the screen and AudioService with Robolectric's shadow media player.
 * Every source reports a duration of 65000 ms, and a create listener keeps the shadow of the
 * newest player. Time passes only when play() idles the main looper for a set span. Each helper
 * clicks, taps a row or advances time and then idles the host, so the service and the screen
 * exchange their updates before the asserts. Tests cover play, pause and stop, next and previous
 * in different states, seeking, the end of a track under each repeat and shuffle mode, and sources
 * that fail.
 */
package net.talnevik.soundtrackofpes2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * 65000 ms is shown as "1:05" and is used as the seek bar's maximum.
	 */
	private static final int DURATION = 65000;
	private AppHost host;
	private Audio227082 screen;
	private AudioService service;
	private ShadowMediaPlayer lastPlayer;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(DURATION, 0));
		// The listener runs for each new MediaPlayer, so lastPlayer always holds the newest one;
		// the error test uses it to raise a player error.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
		host = new AppHost();
		screen = host.startScreen().get();
		service = host.player.get();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.idle();
	}

	private void tapRow(int index) {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.measure(0, 0);
		recycler.layout(0, 0, 480, 800);
		recycler.getChildAt(index).performClick();
		host.idle();
	}

	private void play(long ms) {
		// idleFor moves the main looper's clock forward by ms, which advances a playing shadow
		// player and fires its completion at the end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.idle();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private String playing() {
		return service.getCurrentItem().title;
	}

	@Test
	public void playOrTapPlaysTrackAndShowsIt() {
		click(R.id.play);
		assertEquals("Opening Theme", playing());
		tapRow(2);
		assertTrue(service.isPlaying());
		assertEquals("Final Whistle", playing());
		assertEquals(2, service.getPlaylist().currentIndex());
		assertEquals("Final Whistle", text(R.id.track_title));
		assertEquals(DURATION, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertEquals("1:05", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void pauseBlinksPlayResumesStopResets() {
		tapRow(1);
		// Plays 2000 ms, then pauses. 500 ms later the time text is hidden as it blinks. Play
		// resumes at about 2000 ms (within 100 ms), and after another 1000 ms the time shows
		// "0:03".
		play(2000);
		click(R.id.pause);
		assertTrue(service.isPaused());
		play(500);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("Stadium Anthem", playing());
		assertEquals(2000, service.getPosition(), 100);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		play(1000);
		assertEquals("0:03", text(R.id.time_current));
		// stop is an item of the activity's options menu, so it is clicked through the shadow
		// activity.
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.idle();
		assertTrue(service.isStopped());
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void nextAndPreviousMoveServiceOrOnlyCursor() {
		// shown is the playlist the service holds at the start, which is also the one the screen
		// shows.
		Playlist shown = service.getPlaylist();
		tapRow(0);
		click(R.id.next);
		assertEquals("Stadium Anthem", playing());
		click(R.id.prev);
		assertTrue(service.isPlaying());
		assertEquals("Opening Theme", playing());
		assertEquals(0, shown.currentIndex());

		// Stopped, the service moves the cursor only.
		shadowOf(screen).clickMenuItem(R.id.stop);
		click(R.id.next);
		assertTrue(service.isStopped());
		assertEquals(1, shown.currentIndex());

		// Playing another playlist, the screen moves its own cursor only.
		tapRow(1);
		// A separate playlist with its own key. Once the service plays it, next on the screen
		// moves only shown's cursor, from 1 to 2, while the service stays on Stadium Anthem.
		Playlist other = new Playlist.PlaylistExpander("Other/list", "Other").build();
		service.setPlaylist(other);
		click(R.id.next);
		assertEquals(2, shown.currentIndex());
		assertEquals("Stadium Anthem", playing());
	}

	@Test
	public void draggingSeekBarSeeks() {
		tapRow(0);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The seek bar is given an exact width of 400. A tap at x = 200 lands near the middle,
		// about 32500 of 65000; the wide range allows for the bar's padding.
		seekBar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), 0);
		seekBar.layout(0, 0, 400, 40);
		long now = SystemClock.uptimeMillis();
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 20, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200, 20, 0));
		host.idle();
		int progress = seekBar.getProgress();
		assertTrue(progress > 20000 && progress < 45000);
		// Releasing the thumb must seek the service to the bar's progress, within 100 ms.
		assertEquals(progress, service.getPosition(), 100);
	}

	@Test
	public void trackEndFollowsRepeatModes() {
		tapRow(2);
		// With repeat off, the last track ends and the service stops, with the cursor left at
		// index 2 and no wrap.
		play(DURATION);
		assertTrue(service.isStopped());
		assertEquals(2, service.getPlaylist().currentIndex());

		// One click sets repeat to the current song. Playing 66000 ms then restarts the same track
		// and runs 1000 ms into it.
		click(R.id.indicator_repeat);
		tapRow(2);
		play(DURATION + 1000);
		assertEquals("Final Whistle", playing());
		assertEquals(1000, service.getPosition(), 100);

		// A second click sets repeat to all songs. The last track then ends and play wraps to
		// index 0.
		click(R.id.indicator_repeat);
		play(DURATION);
		assertEquals("Opening Theme", playing());
		assertEquals(0, service.getPlaylist().currentIndex());
	}

	@Test
	public void trackEndFollowsShuffledOrder() {
		click(R.id.indicator_shuffle);
		Playlist playlist = service.getPlaylist();
		click(R.id.play);
		for (int position = 0; position < 3; position++) {
			// shuffledItems maps a play position to a track index; each track must play in that
			// order and stop after the third.
			int index = playlist.shuffledItems.get(position);
			assertEquals(index, playlist.currentIndex());
			assertEquals(playlist.itemAt(index), service.getCurrentItem());
			play(DURATION);
		}
		assertTrue(service.isStopped());
	}

	@Test
	public void sourceThatCannotBeOpenedShowsError() throws Exception {
		String uri = "http://127.0.0.1:9/dead.mp3";
		// addException makes setting this URI as a data source throw, so opening the stream fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("refused"));
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen);
		expander.key = "Audio227082/playlist_704655_652434_227082";
		expander.setTracks(new String[] { "track_1.wav", uri }, new String[] { "Opening Theme", "Dead Stream" },
				new String[] { "", "" }, new String[] { "asset", "stream" });
		Audio227082_PlaylistManager.setPlaylist(expander.build());
		// A two-track playlist is installed and PLAYLIST_LOADED is broadcast so that the screen
		// reloads its list; row 1 becomes the dead stream.
		screen.sendBroadcast(new Intent("net.talnevik.soundtrackofpes2018.Audio227082.PlaylistManager.broadcast.PLAYLIST_LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		host.idle();

		tapRow(1);
		assertTrue(service.isStopped());
		assertEquals("Unable to play Dead Stream", text(R.id.track_title));

		// A player that fails while playing reports the same way.
		tapRow(0);
		// Raises the error listener of the player that is playing Opening Theme, as if playback
		// failed after it began.
		lastPlayer.invokeErrorListener(1, 0);
		host.idle();
		assertTrue(service.isStopped());
		assertEquals("Unable to play Opening Theme", text(R.id.track_title));
	}
}
