package net.talnevik.soundtrackofpes2018;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every interval while blinking is on; whoever sets blinking posts the first run.
 */
class BlinkController {
	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable blinkRunnable;
	long interval = 500;
	boolean blinking;

	BlinkController(final Runnable runnable) {
		blinkRunnable = new Runnable() {
			@Override
			public void run() {
				runnable.run();
				if (blinking) {
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
