package net.talnevik.soundtrackofpes2018;

import java.io.Serializable;

/**
 * The cache's record of one uri. Serializable: AudioCacheSaver writes it to a file.
 */
public class CacheItem implements Serializable {
	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

	public Status status = Status.NONE;
	public boolean pendingDelete;
	public boolean downloaded;
	public String path = "";
	public int progress;
	public int playPosition;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
