package net.talnevik.soundtrackofpes2018;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's headers as StreamTrackInfoTask does, and its server's status from
 * /7.html on the stream's host and port. The page's body is the comma list: current listeners,
 * stream status, peak listeners, max listeners, unique listeners, bitrate, song title. The status
 * is read first, so this task's own look at the stream is not counted among the listeners.
 */
class RemoteTrackInfoTask extends TrackInfoTask<String> {
	RemoteTrackInfoTask(TrackInfoTaskListener listener) {
		super(listener);
	}

	@Override
	protected AudioItem doInBackground(String... uris) {
		try {
			status = readStatus(new URL(uris[0]));
		} catch (IOException | RuntimeException e) {
			// No status page, or not one in the list's form: status stays ShoutcastStatus.empty().
			e.printStackTrace();
		}
		return StreamTrackInfoTask.readHeaders(uris[0], AudioItem.Source.LIVE);
	}

	private static ShoutcastStatus readStatus(URL stream) throws IOException {
		HttpURLConnection http = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
		String body;
		try {
			http.setConnectTimeout(15000);
			http.setReadTimeout(15000);
			// SHOUTcast servers give the page only to browsers; others get the stream.
			http.setRequestProperty("User-Agent", "Mozilla/5.0");
			InputStream in = http.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			body = out.toString("UTF-8");
		} finally {
			http.disconnect();
		}
		// For example "<html><body>3,1,5,32,2,128,Song</body></html>"; the song may hold commas.
		String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
		ShoutcastStatus status = new ShoutcastStatus();
		status.currentListeners = Integer.parseInt(fields[0].trim());
		status.online = Integer.parseInt(fields[1].trim());
		status.peakListeners = Integer.parseInt(fields[2].trim());
		status.maxListeners = Integer.parseInt(fields[3].trim());
		status.uniqueListeners = Integer.parseInt(fields[4].trim());
		status.bitrate = Integer.parseInt(fields[5].trim());
		status.nowPlaying = fields[6].trim();
		return status;
	}
}
