/*
 * Reads one asset track's tags off the UI thread: doInBackground points a MediaMetadataRetriever
 * at the descriptor's byte range and calls readTags, and onPostExecute hands the result to the
 * listener.
 */
package com.mivorio.dev547329.app517555;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of an asset track from its descriptor, which it closes.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	AssetTrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length are passed because an asset descriptor marks a slice of a larger
			// file.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// A RuntimeException yields null, which reaches the listener as its result.
			return null;
		} finally {
			try {
				retriever.release();
				descriptor.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}
}
