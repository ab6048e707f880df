package com.mivorio.dev547329.app517555;

final class Audio88544StreamInfoCallback implements ItemCallback.Listener {
	
	final Audio88544 activity;
	final AudioItem item;

	Audio88544StreamInfoCallback(Audio88544 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo result) {
		activity.showTrackInfo(item, result);
	}

	/**
	 * Only error codes -3 and -1 keep the url in lastBadHtml; other codes are ignored.
	 */
	@Override
	public final void onError(String url, int errorCheck) {
		switch (errorCheck) {
		default:
			break;

		case -3:
		case -1:
			activity.lastBadHtml = url;
			break;
		}
	}

}
