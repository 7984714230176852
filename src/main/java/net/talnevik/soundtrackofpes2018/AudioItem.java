package net.talnevik.soundtrackofpes2018;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The track type strings of the playlist arrays map to a Source:
 * "asset" is a file under the playlist's asset folder, "stream" a remote audio file (which may be
 * cached), "live" a live stream and "playlist" a remote .m3u or .pls file that is expanded into
 * the streams it lists.
 */
public class AudioItem implements Parcelable {
	public enum Source {
		ASSET, STREAM, LIVE, PLAYLIST;

		public boolean isLive() {
			return this == LIVE;
		}

		/**
		 * An unknown or missing type is taken as an asset.
		 */
		public static Source fromType(String type) {
			if (type != null) {
				for (Source source : values()) {
					if (source.name().equalsIgnoreCase(type.trim())) {
						return source;
					}
				}
			}
			return ASSET;
		}
	}

	public String title;
	public String uri;
	public String artist;
	public String album;
	public String year;
	public String description;
	public Source source;

	public AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	public static AudioItem empty() {
		return new AudioItem("", "", "", Source.ASSET);
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	public boolean isCacheable() {
		return source == Source.STREAM;
	}

	/**
	 * An asset's path: under the playlist's folder when one is set.
	 */
	public String assetPath(String folder) {
		return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
	}

	/**
	 * Only remote items have a uri worth showing: an asset's uri is its file name.
	 */
	public boolean hasUri() {
		return !isAsset() && uri != null && uri.length() > 0;
	}

	/**
	 * The uri without its query and fragment, so two links to one file compare alike.
	 */
	public static String keyOf(String uri) {
		if (uri == null) {
			return "";
		}
		int end = uri.length();
		int query = uri.indexOf('?');
		int fragment = uri.indexOf('#');
		if (query != -1) {
			end = query;
		}
		if (fragment != -1 && fragment < end) {
			end = fragment;
		}
		return uri.substring(0, end);
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return false;
		}
		return a.equals(b) || (a.uri != null && b.uri != null && keyOf(a.uri).equalsIgnoreCase(keyOf(b.uri)));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(description, other.description) && source == other.source
				&& ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
				&& ObjectUtils.equal(year, other.year);
	}

	@Override
	public int hashCode() {
		return uri != null ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
