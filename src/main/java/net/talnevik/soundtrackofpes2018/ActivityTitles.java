package net.talnevik.soundtrackofpes2018;

import android.content.Context;

final class ActivityTitles {
	private ActivityTitles() {
	}

	/**
	 * The title of the activity at that index of activity_000_classes, or "" for none.
	 */
	static String getTitle(Context context, int index) {
		String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		return index >= 0 && index < titles.length ? titles[index] : "";
	}
}
