/*
 * Lets callers read and update each uri's cache record (status, progress, file path and downloaded
 * flag), with a listener hearing status changes; AudioCacheMap implements it in memory.
 */
package net.talnevik.soundtrackofpes2018;

/**
 * The audio cache: uri to status and file path.
 */
public interface AudioCacheTask {
	interface Listener {
		void onStatusChanged(String uri, CacheItem.Status status);
	}

	void setListener(Listener listener);

	boolean hasItem(String uri);

	boolean isCached(String uri);

	CacheItem.Status getStatus(String uri);

	String getPath(String uri);

	String getDestinationName(String uri);

	String getTempPath(String uri);

	String getCachePath();

	void setStatus(String uri, CacheItem.Status status);

	void setProgressStatus(String uri, int progress, CacheItem.Status status);

	void setProgress(String uri, int progress);

	CacheItem getItem(String uri);

	/**
	 * In AudioCacheMap, flagging true also moves the file from the item's path to
	 * getDestinationName(uri) and clears pendingDelete.
	 */
	void setItemFlag(String uri, boolean downloaded);

	void setItemPath(String uri, String path);
}
