package net.talnevik.soundtrackofpes2018;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no banner and no interstitial.
 */
final class AdHelper {
	private AdHelper() {
	}

	static void loadBanner(Activity activity, LinearLayout layout) {
	}

	static void showInterstitial() {
	}
}
