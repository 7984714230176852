package net.talnevik.soundtrackofpes2018;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: compiles only; to be replaced by the real service.
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() { super("SetRingtoneService"); }
	@Override protected void onHandleIntent(Intent intent) { }
}
