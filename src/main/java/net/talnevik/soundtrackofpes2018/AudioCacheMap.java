package net.talnevik.soundtrackofpes2018;

import android.os.Parcel;
import android.os.Parcelable;

// SKELETON: compiles only; to be replaced by the real map.
public class AudioCacheMap implements AudioCacheTask, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	@Override public void setListener(Listener listener) { }
	@Override public boolean hasItem(String uri) { return false; }
	@Override public boolean isCached(String uri) { return false; }
	@Override public CacheItem.Status getStatus(String uri) { return CacheItem.Status.NONE; }
	@Override public String getPath(String uri) { return ""; }
	@Override public String getDestinationName(String uri) { return ""; }
	@Override public String getTempPath(String uri) { return ""; }
	@Override public String getCachePath() { return ""; }
	@Override public void setStatus(String uri, CacheItem.Status status) { }
	@Override public void setProgressStatus(String uri, int progress, CacheItem.Status status) { }
	@Override public void setProgress(String uri, int progress) { }
	@Override public CacheItem getItem(String uri) { return CacheItem.empty(); }
	@Override public void setItemFlag(String uri, boolean downloaded) { }
	@Override public void setItemPath(String uri, String path) { }
	@Override public int describeContents() { return 0; }
	@Override public void writeToParcel(Parcel out, int flags) { }
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override public AudioCacheMap createFromParcel(Parcel in) { return new AudioCacheMap(); }
		@Override public AudioCacheMap[] newArray(int size) { return new AudioCacheMap[size]; }
	};
}
