package com.mivorio.dev547329.app517555;

/**
 * Passes the stream lookup result for one audio item back to the activity.
 */
final class Audio88548StreamInfoCallback
implements
	ItemCallback.Listener
{
	final Audio88548 activity;
	final AudioItem item;
	
	Audio88548StreamInfoCallback(Audio88548 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo result) {
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String errorData, int errorCode) {
		// Only codes -3 and -1 store errorData; other codes are ignored.
		final boolean showError =
				(errorCode == -3 ||
				 errorCode == -1);
		
		if (showError) {
			activity.lastBadHtml = errorData;
		}
	}
}
