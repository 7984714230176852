package net.talnevik.soundtrackofpes2018;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;

/**
 * The audio cache in memory: uri to CacheItem. It travels in intents to AudioCacheSaver and back
 * from AudioCacheLoader. A download is written to getTempPath(uri); setItemFlag(uri, true) moves
 * the file to getDestinationName(uri), its final path, and points the item there.
 */
public class AudioCacheMap implements AudioCacheTask, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/** Written as is by AudioCacheSaver and in a Parcel. */
	final HashMap<String, CacheItem> items;
	private Listener listener;

	public AudioCacheMap() {
		this(new HashMap<String, CacheItem>());
	}

	AudioCacheMap(HashMap<String, CacheItem> items) {
		this.items = items;
	}

	/** The uri's item, added with status NONE when the map has none. */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	/** True once the uri's download has been flagged, until setItemFlag(uri, false). */
	@Override
	public boolean isCached(String uri) {
		return getItem(uri).downloaded;
	}

	@Override
	public CacheItem.Status getStatus(String uri) {
		return getItem(uri).status;
	}

	@Override
	public String getPath(String uri) {
		return getItem(uri).path;
	}

	/** The final path of the uri's file: the uri made a file name, in the cache folder. */
	@Override
	public String getDestinationName(String uri) {
		return new File(getCachePath(), uri.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
	}

	@Override
	public String getTempPath(String uri) {
		return getDestinationName(uri) + ".tmp";
	}

	/** On external storage, where CacheSyncTask looks for the files. */
	@Override
	public String getCachePath() {
		return new File(Environment.getExternalStorageDirectory(), "net.talnevik.soundtrackofpes2018/cache").getPath();
	}

	/** Every status set is told to the listener. */
	@Override
	public void setStatus(String uri, CacheItem.Status status) {
		item(uri).status = status;
		if (listener != null)
			listener.onStatusChanged(uri, status);
	}

	@Override
	public void setProgressStatus(String uri, int progress, CacheItem.Status status) {
		item(uri).progress = progress;
		setStatus(uri, status);
	}

	@Override
	public void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	/** A uri the map has no item for gives a new empty item, not kept. */
	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Sets the downloaded flag and clears pendingDelete. Flagging a download moves its file from
	 * the item's path to the final path; if the move fails the item keeps its path.
	 */
	@Override
	public void setItemFlag(String uri, boolean downloaded) {
		final CacheItem item = item(uri);
		final String path = getDestinationName(uri);
		if (downloaded && new File(item.path).renameTo(new File(path)))
			item.path = path;
		item.downloaded = downloaded;
		item.pendingDelete = false;
	}

	@Override
	public void setItemPath(String uri, String path) {
		item(uri).path = path;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** The listener stays behind: the receiving service sets its own. */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeSerializable(items);
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		@SuppressWarnings("unchecked")
		public AudioCacheMap createFromParcel(Parcel in) {
			return new AudioCacheMap((HashMap<String, CacheItem>) in.readSerializable());
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
