/*
 * Formats track times in milliseconds as clock text.
 */
package net.talnevik.soundtrackofpes2018;

import java.util.Locale;

final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * Milliseconds as "m:ss", or "h:mm:ss" from an hour on.
	 */
	static String format(int ms) {
		// Negative input is clamped to 0; 3723500 ms gives 3723 s, so 1 hour, 2 minutes and 3
		// seconds, shown as "1:02:03".
		int seconds = Math.max(ms, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
