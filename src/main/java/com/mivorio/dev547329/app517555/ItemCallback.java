package com.mivorio.dev547329.app517555;

/**
 * Holds the callback of a stream status lookup (StreamInfoTask).
 */
interface ItemCallback {

	/**
	 * Called on the UI thread. On a failure onError comes first, with the stream url and -1
	 * (request failed) or -3 (page not understood), then onResult with StreamInfo.empty().
	 */
	interface Listener {
		void onResult(StreamInfo result);

		void onError(String url, int code);
	}
}
