package net.talnevik.soundtrackofpes2018;

// SKELETON: compiles only; to be replaced by the real task.
class StreamTrackInfoTask extends TrackInfoTask<String> {
	StreamTrackInfoTask(TrackInfoTaskListener listener) { super(listener); }
	@Override protected AudioItem doInBackground(String... uris) { return AudioItem.empty(); }
}
