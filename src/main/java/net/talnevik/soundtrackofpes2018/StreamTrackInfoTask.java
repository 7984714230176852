package net.talnevik.soundtrackofpes2018;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads what a stream's server says of it in its response headers: icy-name is the title and
 * icy-description the description. The body is not read.
 */
class StreamTrackInfoTask extends TrackInfoTask<String> {
	StreamTrackInfoTask(TrackInfoTaskListener listener) {
		super(listener);
	}

	@Override
	protected AudioItem doInBackground(String... uris) {
		return readHeaders(uris[0], AudioItem.Source.STREAM);
	}

	/**
	 * A server that cannot be reached gives an item with only its uri.
	 */
	static AudioItem readHeaders(String uri, AudioItem.Source source) {
		AudioItem item = new AudioItem(uri, "", "", source);
		try {
			HttpURLConnection http = (HttpURLConnection) new URL(uri).openConnection();
			try {
				http.setConnectTimeout(15000);
				http.setReadTimeout(15000);
				if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
					item.title = header(http, "icy-name");
					item.description = header(http, "icy-description");
				}
			} finally {
				http.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return item;
	}

	private static String header(HttpURLConnection http, String name) {
		String value = http.getHeaderField(name);
		return value != null ? value : "";
	}
}
