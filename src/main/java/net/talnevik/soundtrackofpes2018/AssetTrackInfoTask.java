package net.talnevik.soundtrackofpes2018;

import android.content.res.AssetFileDescriptor;

// SKELETON: compiles only; to be replaced by the real task.
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	AssetTrackInfoTask(TrackInfoTaskListener listener) { super(listener); }
	@Override protected AudioItem doInBackground(AssetFileDescriptor... files) { return AudioItem.empty(); }
}
