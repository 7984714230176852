package net.talnevik.soundtrackofpes2018;

/**
 * The app's download settings: caching is allowed, and queued tracks wait to be asked for.
 */
final class DownloadPolicy {
	private DownloadPolicy() {
	}

	static boolean isAllowed() {
		return true;
	}

	static boolean isAutoDownload() {
		return false;
	}
}
