package com.mivorio.dev547329.app517555;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The track-info lookup a screen runs while its progress dialog shows. Results are delivered in
 * onPostExecute, which AsyncTask skips once cancel has been called, so a cancelled task never
 * calls back.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/**
	 * Reads title, artist, album and year from the retriever's data source. Tags that are not set
	 * stay null; with none of the four set the result is null.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (title == null && artist == null && album == null && year == null)
			return null;
		return new TrackInfo(title, artist, album, year);
	}
}
