package net.talnevik.soundtrackofpes2018;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
	@Test
	public void startShowsTitleAndTracks() {
		Audio227082 activity = new AppHost().startScreen().get();
		assertEquals("Soundtrack", activity.getSupportActionBar().getTitle().toString());
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		assertEquals(3, recycler.getAdapter().getItemCount());
		recycler.measure(0, 0);
		recycler.layout(0, 0, 480, 800);
		TextView title = (TextView) recycler.getChildAt(0).findViewById(R.id.row_title);
		assertEquals("Opening Theme", title.getText().toString());
	}
}
