package com.mivorio.dev547329.app517555;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path or a URL.
 */
final class LocalTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	LocalTrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... paths) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// setDataSource(String) opens only plain paths on older releases; URLs go with headers.
			String path = paths[0];
			if (path.contains("://"))
				retriever.setDataSource(path, new HashMap<String, String>());
			else
				retriever.setDataSource(path);
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}
}
