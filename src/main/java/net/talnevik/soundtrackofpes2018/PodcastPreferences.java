/*
 * Reads the player type saved under player_type in the default shared preferences, giving STREAM
 * when nothing is saved.
 */
package net.talnevik.soundtrackofpes2018;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
