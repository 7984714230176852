package net.talnevik.soundtrackofpes2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads an AudioCacheMap from the app's private file FILENAME, as AudioCacheSaver wrote it, and
 * broadcasts LOADED with it in AUDIO_CACHE, or ERROR when the file can't be read, with that
 * FILENAME. A file not written yet loads as an empty cache, so the service takes FILENAME as its
 * current file and saves the cache there when it is destroyed.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("net.talnevik.soundtrackofpes2018.extra.FILENAME");
		final Intent sent_intent = new Intent("net.talnevik.soundtrackofpes2018.AudioCacheLoader.broadcast.LOADED");
		AudioCacheMap cache = new AudioCacheMap();
		try {
			final ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(openFileInput(filename)));
			try {
				cache = new AudioCacheMap((HashMap<String, CacheItem>) in.readObject());
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// nothing saved yet: the empty cache
		} catch (IOException | ClassNotFoundException e) {
			cache = null;
			sent_intent.setAction("net.talnevik.soundtrackofpes2018.AudioCacheLoader.broadcast.ERROR");
		}
		sent_intent.addCategory(Intent.CATEGORY_DEFAULT);
		sent_intent.putExtra("net.talnevik.soundtrackofpes2018.extra.FILENAME", filename);
		sent_intent.putExtra("net.talnevik.soundtrackofpes2018.extra.AUDIO_CACHE", cache);
		sendBroadcast(sent_intent);
	}
}
