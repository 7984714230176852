package net.talnevik.soundtrackofpes2018;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: compiles only; to be replaced by the real service.
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() { super("AudioCacheSaver"); }
	@Override protected void onHandleIntent(Intent intent) { }
}
