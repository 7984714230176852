package net.talnevik.soundtrackofpes2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap in AUDIO_CACHE to the app's private file FILENAME, and broadcasts
 * SAVED, or ERROR when the file can't be written, with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("net.talnevik.soundtrackofpes2018.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("net.talnevik.soundtrackofpes2018.extra.AUDIO_CACHE");
		final Intent sent_intent = new Intent("net.talnevik.soundtrackofpes2018.AudioCacheSaver.broadcast.SAVED");
		try {
			final ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
			try {
				out.writeObject(cache.items);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			sent_intent.setAction("net.talnevik.soundtrackofpes2018.AudioCacheSaver.broadcast.ERROR");
		}
		sent_intent.addCategory(Intent.CATEGORY_DEFAULT);
		sent_intent.putExtra("net.talnevik.soundtrackofpes2018.extra.FILENAME", filename);
		sendBroadcast(sent_intent);
	}
}
