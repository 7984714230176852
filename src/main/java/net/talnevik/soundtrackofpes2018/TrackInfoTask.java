package net.talnevik.soundtrackofpes2018;

import android.os.AsyncTask;

/**
 * Looks up what can be told of a track off the main thread and hands it to the listener.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, AudioItem> {
	interface TrackInfoTaskListener {
		void onTrackInfoReady(AudioItem item, ShoutcastStatus status);
	}

	private final TrackInfoTaskListener listener;
	ShoutcastStatus status = ShoutcastStatus.empty();

	TrackInfoTask(TrackInfoTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(AudioItem item) {
		listener.onTrackInfoReady(item, status);
	}
}
