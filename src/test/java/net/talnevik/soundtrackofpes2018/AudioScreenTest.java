/*
 * Checks the track-list screen under Robolectric. Before each test, every media source is made to
 * report a 60 s duration, so players can prepare without real audio. Tests start the screen
 * through AppHost and lay out its RecyclerView so that row views exist. They then read toasts, the
 * resource ids of shown drawables, started share intents and the check state of menu items. One
 * test finishes a screen and starts another to show that the shuffle and repeat choices are kept
 * outside any single activity.
 */
package net.talnevik.soundtrackofpes2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
	private final AppHost host = new AppHost();

	@Before
	public void setUp() {
		// MediaInfo takes the duration, 60000 ms, and a preparation delay, 0 ms, which applies to
		// every data source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	private static View row(Audio227082 screen, int index) {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// A RecyclerView creates no child views until it is measured and laid out. 480 by 800
		// gives room for all three rows, so child i is row i.
		recycler.measure(0, 0);
		recycler.layout(0, 0, 480, 800);
		return recycler.getChildAt(index);
	}

	private static int shownIcon(Audio227082 screen, int id) {
		// getCreatedFromResId returns the resource id the drawable was loaded from, which can be
		// compared with R.drawable ids.
		return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private String sharedText(Audio227082 screen) {
		// Takes the next started activity off the shadow's queue, so successive calls see
		// successive shares.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void startShowsTitleAndTracks() {
		Audio227082 screen = host.startScreen().get();
		assertEquals("Soundtrack", screen.getSupportActionBar().getTitle().toString());
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(3, recycler.getAdapter().getItemCount());
		String[] titles = { "Opening Theme", "Stadium Anthem", "Final Whistle" };
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) row(screen, i).findViewById(R.id.row_title)).getText().toString());
		}
	}

	@Test
	public void shuffleAndRepeatButtonsCycleAndTheChoiceOutlivesTheScreen() {
		Audio227082 screen = host.startScreen().get();
		// Two clicks turn shuffle on and off again, and the icon ends as the plain shuffle
		// drawable.
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_shuffle_black_24dp, shownIcon(screen, R.id.indicator_shuffle));

		// Repeat cycles through three states: current song, then all songs, then off. Each state
		// shows its own toast and icon.
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shownIcon(screen, R.id.indicator_repeat));
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, shownIcon(screen, R.id.indicator_repeat));
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

		// The menu sets shuffle on and repeat-single. Finishing one screen and starting another
		// must show both choices again, so they live outside the activity instance.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
		host.startScreen().get().finish();
		Audio227082 restarted = host.startScreen().get();
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shownIcon(restarted, R.id.indicator_repeat));
		// ContextMenuBuilder serves here as a plain Menu. onPrepareOptionsMenu is then expected to
		// check the items that match the stored modes.
		Menu menu = new ContextMenuBuilder(restarted);
		restarted.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		restarted.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void shareSendsWhatPlaysOrTheScreenTitle() {
		Audio227082 screen = host.startScreen().get();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Soundtrack", sharedText(screen));

		// Idling after the tap lets the service start the track, so the share names that track
		// instead of the screen title.
		row(screen, 1).performClick();
		host.idle();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Stadium Anthem", sharedText(screen));

		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, 2).createContextMenu(menu);
		assertEquals("Final Whistle", menu.getHeaderTitle().toString());
		MenuItem share = null;
		// Looks for the item in group 4, the group the share action is expected in. If several
		// items match, the last one wins.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 4) {
				share = menu.getItem(i);
			}
		}
		screen.onContextItemSelected(share);
		assertEquals("Listening to Final Whistle", sharedText(screen));
	}

	@Test
	public void rotationKeepsTheListAndTheStatusText() {
		ActivityController<Audio227082> controller = host.startScreen();
		row(controller.get(), 1).performClick();
		host.idle();
		assertEquals("Stadium Anthem", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());

		// recreate destroys the activity and builds a new one, as on rotation. The list and the
		// title text shown must both survive.
		controller.recreate();
		host.idle();
		Audio227082 rotated = controller.get();
		assertEquals("Stadium Anthem", ((TextView) rotated.findViewById(R.id.track_title)).getText().toString());
		assertEquals(3, ((RecyclerView) rotated.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Final Whistle", ((TextView) row(rotated, 2).findViewById(R.id.row_title)).getText().toString());
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() {
		Audio227082 screen = host.startScreen().get();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
	}
}
