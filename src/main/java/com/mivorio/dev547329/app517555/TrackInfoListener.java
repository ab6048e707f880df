package com.mivorio.dev547329.app517555;

/**
 * Receives the tags of a track, or null when none could be read. Called on the UI thread.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
