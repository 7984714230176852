package net.talnevik.soundtrackofpes2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one at a time on the IntentService's worker thread,
 * and broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR, each with FROM_URI and
 * TO_PATH. CANCEL is acted on in onStartCommand on the main thread, so it reaches the download
 * running. A cancelled or failed download leaves no file behind.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "net.talnevik.soundtrackofpes2018.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "net.talnevik.soundtrackofpes2018.FileDownloader.broadcast.";
	private static final String EXTRA = "net.talnevik.soundtrackofpes2018.extra.";

	/** The uri being downloaded, null between downloads. */
	private volatile String running;
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A CANCEL for a uri that is not running is ignored. CANCEL intents are still queued by the
	 * superclass; onHandleIntent does nothing with them.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())
				&& running != null && running.equals(intent.getStringExtra(EXTRA + "FROM_URI")))
			cancelled = true;
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;
		final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		final String path = intent.getStringExtra(EXTRA + "TO_PATH");
		cancelled = false;
		running = uri;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			final int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			// Compared without parameters such as "; charset=utf-8".
			final String type = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
				throw new IOException("unacceptable content type " + type);
			sendBroadcast(result("DOWNLOADING", uri, path));
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(path);
			try {
				final byte[] buffer = new byte[8192];
				for (int n; !cancelled && (n = in.read(buffer)) != -1; )
					out.write(buffer, 0, n);
			} finally {
				out.close();
				in.close();
			}
			if (cancelled) {
				new File(path).delete();
				sendBroadcast(result("CANCELLED", uri, path));
			} else
				sendBroadcast(result("DOWNLOADED", uri, path)
						.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
		} catch (IOException e) {
			new File(path).delete();
			sendBroadcast(result("ERROR", uri, path)
					.putExtra(EXTRA + "ERROR_MESSAGE", "Unable to download " + uri + ": " + e.getMessage()));
		} finally {
			running = null;
			if (connection != null)
				connection.disconnect();
		}
	}

	private static Intent result(String broadcast, String uri, String path) {
		final Intent intent = new Intent(BROADCAST + broadcast);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", uri);
		intent.putExtra(EXTRA + "TO_PATH", path);
		return intent;
	}
}
