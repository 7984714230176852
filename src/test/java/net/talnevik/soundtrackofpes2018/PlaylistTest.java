/*
 * Tests how Playlist moves its current index with advance and previous, under each repeat mode and
 * with shuffle on. advance takes AUTOMATIC or MANUAL, and the two types act differently only under
 * ONE_TRACK. Each test starts from the same three-track playlist, built by the helper below, and
 * sets repeatMode, shuffleMode and shuffledItems directly on it.
 */
package net.talnevik.soundtrackofpes2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Builds three asset tracks, a, b and c, titled A, B and C, with the given repeat mode. It
	 * then puts the current index on 1, the middle track, so that one step in either direction
	 * reaches an end.
	 */
	private static Playlist playlist(Playlist.RepeatMode repeatMode) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		expander.key = "Audio227082/playlist_704655_652434_227082";
		expander.setTracks(new String[] { "a", "b", "c" }, new String[] { "A", "B", "C" },
				new String[] { "", "", "" }, new String[] { "asset", "asset", "asset" });
		expander.repeatMode = repeatMode;
		Playlist playlist = expander.build();
		playlist.setCurrentIndex(1);
		return playlist;
	}

	@Test
	public void repeatOffStopsAtTheEnds() {
		Playlist playlist = playlist(Playlist.RepeatMode.OFF);
		// From index 1 one step reaches 2, the last track, so both advance types then return false
		// and leave the index at 2.
		assertTrue(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(2, playlist.currentIndex());
		assertFalse(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
		assertFalse(playlist.advance(Playlist.AdvanceType.MANUAL));
		assertEquals(2, playlist.currentIndex());
		playlist.setCurrentIndex(0);
		// With repeat off, previous at index 0 returns false and does not wrap to the end.
		assertFalse(playlist.previous());
		assertEquals(0, playlist.currentIndex());
	}

	@Test
	public void repeatOneReplaysAtTheEndOfATrackButNextStillMoves() {
		Playlist playlist = playlist(Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK: an automatic advance returns true but stays on index 1 so the track replays,
		// while a manual advance still moves to 2.
		assertTrue(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(1, playlist.currentIndex());
		assertTrue(playlist.advance(Playlist.AdvanceType.MANUAL));
		assertEquals(2, playlist.currentIndex());
	}

	@Test
	public void repeatAllWrapsBothWays() {
		Playlist playlist = playlist(Playlist.RepeatMode.ALL_TRACKS);
		playlist.setCurrentIndex(2);
		// ALL_TRACKS: advancing from the last index, 2, wraps to 0, and previous from 0 wraps back
		// to 2.
		assertTrue(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(0, playlist.currentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.currentIndex());
	}

	@Test
	public void shuffleFollowsTheShuffledOrder() {
		Playlist playlist = playlist(Playlist.RepeatMode.OFF);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// shuffledItems is the play order as track indexes: 2, then 0, then 1. So from 2 the next
		// is 0, then 1; 1 is last in that order, so advance returns false, and previous steps back
		// to 0 in shuffled order.
		playlist.shuffledItems = Arrays.asList(2, 0, 1);
		playlist.setCurrentIndex(2);
		assertTrue(playlist.advance(Playlist.AdvanceType.MANUAL));
		assertEquals(0, playlist.currentIndex());
		assertTrue(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(1, playlist.currentIndex());
		assertFalse(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
		assertTrue(playlist.previous());
		assertEquals(0, playlist.currentIndex());
	}

	@Test
	public void noCurrentTrackStartsAtTheFirstInPlayOrder() {
		Playlist playlist = playlist(Playlist.RepeatMode.OFF);
		// Index -1 means no current track, so the first advance goes to the head of the shuffled
		// order, which is track 1 here.
		playlist.setCurrentIndex(-1);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffledItems = Arrays.asList(1, 2, 0);
		assertTrue(playlist.advance(Playlist.AdvanceType.MANUAL));
		assertEquals(1, playlist.currentIndex());
	}
}
