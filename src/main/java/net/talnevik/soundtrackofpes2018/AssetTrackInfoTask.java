package net.talnevik.soundtrackofpes2018;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's title from its tags. An untagged track gives an item without a title.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	AssetTrackInfoTask(TrackInfoTaskListener listener) {
		super(listener);
	}

	@Override
	protected AudioItem doInBackground(AssetFileDescriptor... files) {
		AudioItem item = AudioItem.empty();
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			item.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		} catch (RuntimeException e) {
			// Not a file the retriever can read: the item stays without a title.
			e.printStackTrace();
		} finally {
			try {
				retriever.release();
				files[0].close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return item;
	}
}
