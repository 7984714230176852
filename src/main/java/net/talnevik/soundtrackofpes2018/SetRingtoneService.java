package net.talnevik.soundtrackofpes2018;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: adds a copy of its audio to
 * the media store in the shared folder for that type (Ringtones, Notifications or Alarms) and
 * hands the copy to RingtoneManager. Broadcasts RINGTONE_SET when done, or ERROR with a MESSAGE
 * when not. The media store's folders need Android 10 (API 29).
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "net.talnevik.soundtrackofpes2018.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Uri uri = null;
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			if (type == RingtoneManager.TYPE_NOTIFICATION) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_NOTIFICATIONS);
				values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
			} else if (type == RingtoneManager.TYPE_ALARM) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_ALARMS);
				values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
			} else {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES);
				values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
			}
			uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				throw new IOException("The media store did not take " + item.uri);
			}
			try (InputStream in = open(item, folder); OutputStream out = getContentResolver().openOutputStream(uri)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			sendBroadcast(new Intent(PREFIX + "RINGTONE_SET"));
		} catch (IOException e) {
			e.printStackTrace();
			// A copy that could not be made is not left in the media store.
			if (uri != null) {
				getContentResolver().delete(uri, null, null);
			}
			sendBroadcast(new Intent(PREFIX + "ERROR").putExtra(PREFIX + "MESSAGE", e.getMessage()));
		}
	}

	/**
	 * An asset is found under the playlist's folder, as Audio227082 builds its path.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(item.assetPath(folder));
		}
		HttpURLConnection http = (HttpURLConnection) new URL(item.uri).openConnection();
		http.setConnectTimeout(15000);
		http.setReadTimeout(15000);
		return http.getInputStream();
	}
}
