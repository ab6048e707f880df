package com.mivorio.dev547329.app517555;

import android.content.Context;

public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * The app has no preference for it: always STREAM.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
