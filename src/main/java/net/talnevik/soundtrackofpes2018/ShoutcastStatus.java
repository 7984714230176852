package net.talnevik.soundtrackofpes2018;

/**
 * A live stream server's status, as its /7.html page tells it.
 */
public class ShoutcastStatus {
	private static final ShoutcastStatus EMPTY = new ShoutcastStatus();

	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String nowPlaying = "";

	public static ShoutcastStatus empty() {
		return EMPTY;
	}

	public String getNowPlaying() {
		return nowPlaying;
	}
}
