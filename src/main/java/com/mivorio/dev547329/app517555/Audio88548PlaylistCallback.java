package com.mivorio.dev547329.app517555;

/**
 * Passes playlist results for one audio item back to the activity.
 */
final class Audio88548PlaylistCallback
implements
	ItemCallback.Listener
{
	final Audio88548 outer;
	final AudioItem item;
	
	Audio88548PlaylistCallback(Audio88548 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(ExpandResult result) {
		outer.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String errorData, int errorCode) {
		// Only codes -3 and -1 store errorData; other codes are ignored.
		final boolean showError =
				(errorCode == -3 ||
				 errorCode == -1);
		
		if (showError) {
			outer.lastBadHtml = errorData;
		}
	}
}
