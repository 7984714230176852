/*
 * Models a track list with a cursor, the shuffle and repeat modes that move it, and the maps and
 * titles that travel with the list. toJson and the PlaylistStore constructor form a round trip:
 * PlaylistStore wraps toJson's object with a timestamp, and load must fill store.data before a
 * Playlist is built from it. PlaylistExpander builds new playlists from parallel arrays of files,
 * titles, descriptions and types. Its expand() can first fetch remote m3u or pls files over HTTP
 * and splice in the streams they list. The static expandable flag is shared by every instance and
 * cached until reset().
 */
package net.talnevik.soundtrackofpes2018;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A list of tracks with a cursor. Moving the cursor honours the shuffle mode (the order kept in
 * shuffledItems, as indexes into items) and the repeat mode (one track, all tracks wrapping, or
 * off, which stops at the ends).
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum ExpandMode { AUTOMATIC }

	/**
	 * MANUAL is a press of next; AUTOMATIC is the end of a track, which repeats a ONE_TRACK list.
	 */
	public enum AdvanceType { MANUAL, AUTOMATIC }

	/**
	 * Shared by every playlist and computed once: null means not yet read; after that it stays
	 * true or false until reset() clears it.
	 */
	private static Boolean expandable;

	public String id;
	public String title;
	public String folder;
	public String ownerClassName;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public List<String> titles = new ArrayList<>();
	public List<String> descriptions = new ArrayList<>();
	public List<AudioItem> items = new ArrayList<>();
	/**
	 * A permutation of item indexes in play order, or null; position p plays
	 * items.get(shuffledItems.get(p)). isShuffled() rebuilds it whenever its size no longer
	 * matches items.
	 */
	public List<Integer> shuffledItems;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	public Map<String, String> options = new HashMap<>();
	public Map<String, String> metadata = new HashMap<>();
	public Map<String, String> settings = new HashMap<>();
	public Map<String, String> extras = new HashMap<>();
	/**
	 * -1 means no current track; setCurrentIndex keeps it either -1 or an index inside items.
	 */
	private int currentIndex = -1;

	Playlist() {
	}

	/**
	 * The playlist that store read from its file.
	 */
	public Playlist(PlaylistStore store, Context context) throws IOException {
		try {
			// store.data is filled by PlaylistStore.load, so the store must be loaded before this
			// runs.
			JSONObject json = store.data;
			id = string(json, "id");
			title = string(json, "title");
			folder = string(json, "folder");
			ownerClassName = string(json, "ownerClassName");
			// valueOf throws IllegalArgumentException on an unknown name; it is caught below along
			// with JSON errors and turned into an IOException, so callers see one failure type.
			expandMode = ExpandMode.valueOf(json.getString("expandMode"));
			repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
			currentIndex = json.getInt("currentIndex");
			titles = strings(json.getJSONArray("titles"));
			descriptions = strings(json.getJSONArray("descriptions"));
			JSONArray array = json.getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
						AudioItem.Source.valueOf(o.getString("source")));
				item.artist = string(o, "artist");
				item.album = string(o, "album");
				item.year = string(o, "year");
				items.add(item);
			}
			// shuffledItems is optional because toJson writes it only once an order exists; a file
			// without it leaves the field null.
			if (json.has("shuffledItems")) {
				array = json.getJSONArray("shuffledItems");
				shuffledItems = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					shuffledItems.add(array.getInt(i));
				}
			}
			options = map(json.getJSONObject("options"));
			metadata = map(json.getJSONObject("metadata"));
			settings = map(json.getJSONObject("settings"));
			extras = map(json.getJSONObject("extras"));
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Bad playlist file", e);
		}
	}

	/**
	 * Whether the app's playlist has an entry that must be fetched (a remote playlist file).
	 */
	public static boolean isExpandable(Context context) {
		if (expandable == null) {
			boolean found = false;
			for (String type : context.getResources().getStringArray(R.array.Audio227082_track_types)) {
				// Every type is checked; found ends true if any one of them maps to PLAYLIST.
				found |= AudioItem.Source.fromType(type) == AudioItem.Source.PLAYLIST;
			}
			expandable = found;
		}
		return expandable;
	}

	/**
	 * Forgets what isExpandable found, so the next call reads the resources again.
	 */
	public static void reset() {
		expandable = null;
	}

	public int size() {
		return items != null ? items.size() : 0;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public AudioItem itemAt(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String uriAt(int index) {
		AudioItem item = itemAt(index);
		return item != null ? item.uri : null;
	}

	public int currentIndex() {
		return currentIndex;
	}

	public AudioItem currentItem() {
		return itemAt(currentIndex);
	}

	public void setCurrentIndex(int index) {
		// An index out of range clears the cursor rather than keeping the old one:
		// setCurrentIndex(5) on a three-track list gives -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentTrack(int index) {
		// -1 never counts as current, so with nothing selected no row is the current track.
		return index != -1 && index == currentIndex;
	}

	/**
	 * Two copies of one playlist have the same id.
	 */
	public boolean isSameAs(Playlist other) {
		// Compares ids only, not tracks or modes; two playlists whose ids are both null also count
		// as the same.
		return other != null && ObjectUtils.equal(id, other.id);
	}

	public void shuffle() {
		shuffledItems = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			shuffledItems.add(i);
		}
		// A fresh random order over 0..size-1 each call; currentIndex keeps pointing at the same
		// item, so its play position changes.
		Collections.shuffle(shuffledItems);
	}

	/**
	 * Moves to the next track in play order. Returns false, staying put, at the end of a list that
	 * does not repeat all tracks.
	 */
	public boolean advance(AdvanceType type) {
		if (size() == 0) {
			return false;
		}
		// At the natural end of a track in ONE_TRACK mode the cursor stays put and true tells the
		// caller to play it again; a MANUAL advance falls through and moves on.
		if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// Works in play positions, not item indexes: with shuffledItems [2, 0, 1] and currentIndex
		// 0, the position is 1 + 1 = 2, so the next index is 1. With no current track it starts at
		// position 0, the first in play order.
		int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
		// From currentIndex 1 in that order the position is 3, past the end: OFF and ONE_TRACK
		// return false, while ALL_TRACKS wraps to position 0, which is index 2.
		if (position >= size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/**
	 * Moves to the previous track in play order, wrapping only when all tracks repeat.
	 */
	public boolean previous() {
		if (size() == 0) {
			return false;
		}
		// With no current track this also lands on position 0; ONE_TRACK has no effect here, only
		// ALL_TRACKS wraps to the last position.
		int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = size() - 1;
		}
		currentIndex = indexAt(position);
		return true;
	}

	private boolean isShuffled() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return false;
		}
		// A size mismatch means items changed since the order was drawn, so a new one is made.
		// positionOf and indexAt both call this; the second call finds the sizes matching and
		// keeps the same order.
		if (shuffledItems == null || shuffledItems.size() != size()) {
			shuffle();
		}
		return true;
	}

	private int positionOf(int index) {
		// The inverse of indexAt: the play position that holds this item index.
		return isShuffled() ? shuffledItems.indexOf(index) : index;
	}

	private int indexAt(int position) {
		return isShuffled() ? shuffledItems.get(position) : position;
	}

	/**
	 * Writes exactly the keys the constructor reads. org.json's put with a null value removes the
	 * key, and string() reads a missing key as null, so null fields survive the round trip.
	 */
	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("title", title);
		json.put("folder", folder);
		json.put("ownerClassName", ownerClassName);
		json.put("expandMode", expandMode.name());
		json.put("repeatMode", repeatMode.name());
		json.put("shuffleMode", shuffleMode.name());
		json.put("playerState", playerState.name());
		json.put("currentIndex", currentIndex);
		json.put("titles", new JSONArray(titles));
		json.put("descriptions", new JSONArray(descriptions));
		JSONArray array = new JSONArray();
		for (AudioItem item : items) {
			array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
					.put("description", item.description).put("source", item.source.name())
					.put("artist", item.artist).put("album", item.album).put("year", item.year));
		}
		json.put("items", array);
		if (shuffledItems != null) {
			json.put("shuffledItems", new JSONArray(shuffledItems));
		}
		json.put("options", new JSONObject(options));
		json.put("metadata", new JSONObject(metadata));
		json.put("settings", new JSONObject(settings));
		json.put("extras", new JSONObject(extras));
		return json;
	}

	private static String string(JSONObject json, String key) throws JSONException {
		// isNull is true both for a JSON null and for a missing key, so either gives null instead
		// of an exception.
		return json.isNull(key) ? null : json.getString(key);
	}

	private static List<String> strings(JSONArray array) throws JSONException {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.isNull(i) ? null : array.getString(i));
		}
		return list;
	}

	private static Map<String, String> map(JSONObject json) throws JSONException {
		Map<String, String> map = new HashMap<>();
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			// getString coerces numbers and booleans to their text, so every value comes back as a
			// string.
			map.put(key, json.getString(key));
		}
		return map;
	}

	/**
	 * Builds a playlist from the four parallel track arrays. The key reads as folder/id: the assets
	 * live under the folder. build() takes the tracks as they are; expand() first fetches every
	 * remote playlist entry (.m3u or .pls) and replaces it with the streams it lists.
	 */
	public static class PlaylistExpander {
		public enum State { UNEXPANDED, PENDING, RUNNING, DONE, CANCELLED }

		public String key;
		/**
		 * Volatile so that a state set on the expanding thread is seen by others: expand sets
		 * RUNNING and then DONE, unless cancel() has set CANCELLED.
		 */
		public volatile State state = State.UNEXPANDED;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public Map<String, String> options = new HashMap<>();
		public Map<String, String> metadata = new HashMap<>();
		public Map<String, String> settings = new HashMap<>();
		public Map<String, String> extras = new HashMap<>();

		private String title;
		private String[] files = new String[0];
		private String[] titles = new String[0];
		private String[] descriptions = new String[0];
		private String[] types = new String[0];
		/**
		 * Null until expand() finishes without an IOException, and set back to null when a fetch
		 * fails.
		 */
		private List<AudioItem> expanded;
		private volatile boolean cancelled;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.key = id;
			this.title = title;
		}

		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
		}

		/**
		 * The playlist of the tracks as they were set.
		 */
		public Playlist build() {
			List<AudioItem> tracks = new ArrayList<>();
			// The length of files sets the count; shorter titles, descriptions or types arrays
			// give null for the missing entries through at().
			for (int i = 0; i < files.length; i++) {
				tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Source.fromType(at(types, i))));
			}
			return toPlaylist(tracks);
		}

		/**
		 * Fetches each remote playlist entry. A fetch that fails leaves nothing for toPlaylist.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			setTracks(files, titles, descriptions, types);
			state = State.RUNNING;
			List<AudioItem> tracks = new ArrayList<>();
			try {
				// cancel() is only seen between entries, so a fetch already under way runs to its
				// end before the loop stops.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.Source source = AudioItem.Source.fromType(at(types, i));
					if (source == AudioItem.Source.PLAYLIST) {
						tracks.addAll(fetch(files[i], at(titles, i), at(descriptions, i)));
					} else {
						tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), source));
					}
				}
				expanded = tracks;
			} catch (IOException e) {
				e.printStackTrace();
				expanded = null;
			}
			// State becomes DONE after a failed fetch too; a null from toPlaylist() is what shows
			// the failure.
			if (!cancelled) {
				state = State.DONE;
			}
			return this;
		}

		public Playlist toPlaylist() {
			return expanded != null && !cancelled ? toPlaylist(expanded) : null;
		}

		public void cancel() {
			cancelled = true;
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		private Playlist toPlaylist(List<AudioItem> tracks) {
			Playlist playlist = new Playlist();
			playlist.id = key;
			// The folder is the key up to its first slash: "Music/list" gives "Music", and a null
			// key or one without a slash gives "".
			playlist.folder = key != null && key.indexOf('/') != -1 ? key.substring(0, key.indexOf('/')) : "";
			playlist.title = title;
			playlist.ownerClassName = ownerClassName;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// One title and description per entry of titles, with descriptions padded with null
			// when shorter. These are the entries as they were set, not the expanded tracks, so
			// their count can differ from items.
			for (int i = 0; i < titles.length; i++) {
				playlist.titles.add(titles[i]);
				playlist.descriptions.add(at(descriptions, i));
			}
			playlist.items.addAll(tracks);
			// The maps are the expander's own objects, not copies, so a later change to one shows
			// in the built playlist too.
			playlist.options = options;
			playlist.metadata = metadata;
			playlist.settings = settings;
			playlist.extras = extras;
			return playlist;
		}

		private static String at(String[] array, int i) {
			return array != null && i < array.length ? array[i] : null;
		}

		/**
		 * Reads an .m3u (one uri a line, #EXTINF titles) or .pls (FileN= and TitleN=) file.
		 */
		private List<AudioItem> fetch(String uri, String entryTitle, String description) throws IOException {
			URL url = new URL(uri);
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			String body;
			try {
				http.setConnectTimeout(15000);
				http.setReadTimeout(15000);
				// Any answer but 200 throws, and one failing entry makes the whole expand() fail.
				if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + http.getResponseCode() + " for " + uri);
				}
				InputStream in = http.getInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, n);
				}
				in.close();
				body = bytes.toString("UTF-8");
			} finally {
				// Disconnects on every path, after a failed read as well.
				http.disconnect();
			}

			List<AudioItem> tracks = new ArrayList<>();
			Map<String, String> plsTitles = new HashMap<>();
			String nextTitle = null;
			// Splitting on \r?\n accepts both Unix and Windows line ends; each line is trimmed
			// before it is matched.
			for (String line : body.split("\r?\n")) {
				line = line.trim();
				// The text after the first comma of an #EXTINF line titles only the next uri line,
				// because nextTitle is cleared once it is used.
				if (line.startsWith("#EXTINF:") && line.indexOf(',') != -1) {
					nextTitle = line.substring(line.indexOf(',') + 1).trim();
				} else if (line.matches("(?i)title\\d+=.*")) {
					// Title2=Song stores "2" -> "Song": the number is cut from after the five
					// letters of Title up to the '='.
					plsTitles.put(line.substring(5, line.indexOf('=')), line.substring(line.indexOf('=') + 1).trim());
				} else if (line.matches("(?i)file\\d+=.*")) {
					// File2=a.mp3 adds a track titled "2" for now, resolved against the playlist's
					// URL so relative paths work. Its real title is looked up after every line is
					// read, since TitleN may come after FileN.
					String number = line.substring(4, line.indexOf('='));
					tracks.add(new AudioItem(new URL(url, line.substring(line.indexOf('=') + 1).trim()).toString(),
							number, description, AudioItem.Source.STREAM));
				} else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && line.indexOf('=') == -1) {
					tracks.add(new AudioItem(new URL(url, line).toString(),
							nextTitle != null ? nextTitle : entryTitle, description, AudioItem.Source.STREAM));
					nextTitle = null;
				}
			}
			for (AudioItem track : tracks) {
				// A title made only of digits is one of the pls numbers placed above. The matching
				// TitleN text replaces it, or the entry's own title when no TitleN was given.
				if (track.title != null && track.title.matches("\\d+")) {
					String plsTitle = plsTitles.get(track.title);
					track.title = plsTitle != null ? plsTitle : entryTitle;
				}
			}
			return tracks;
		}
	}

	/**
	 * Writes a playlist as JSON with the time it was written, and reads it back.
	 */
	public static class PlaylistStore {
		public enum State { LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * DONE until a load starts; load then sets LOADING and ends in DONE or FAILED, or returns
		 * early when the state has become CANCELLED.
		 */
		public volatile State state = State.DONE;
		public long timestamp;
		private Playlist playlist;
		/**
		 * The "playlist" object of the last successful load, read by the Playlist constructor.
		 */
		JSONObject data;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, IOException when it can't be read.
		 */
		public void load(Context context, String filename) throws IOException {
			state = State.LOADING;
			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// A CANCELLED state set from another thread stops the read between chunks; the
				// method then returns without touching data or timestamp.
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
				if (isCancelled()) {
					return;
				}
				// The file is a wrapper object: the timestamp in milliseconds, and the playlist
				// itself under "playlist".
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				data = json.getJSONObject("playlist");
				state = State.DONE;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException("Bad playlist file " + filename, e);
			} finally {
				// The file stream is closed on every path, including the early return after a
				// cancel.
				in.close();
			}
		}

		public void write(DataOutputStream out) throws IOException {
			try {
				// The timestamp is taken at write time, so afterwards it tells when this copy was
				// made. out is written but not closed; closing it is left to the caller.
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				json.put("playlist", playlist.toJson());
				out.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}
}
