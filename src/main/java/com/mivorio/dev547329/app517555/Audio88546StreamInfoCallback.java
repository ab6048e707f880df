package com.mivorio.dev547329.app517555;

final class Audio88546StreamInfoCallback implements ItemCallback.Listener {
	final Audio88546 activity;
	final AudioItem item;

	Audio88546StreamInfoCallback(Audio88546 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo result) {
		// The result and the item go to showTrackInfo unchanged.
		activity.showTrackInfo(this.item, result); 
	}
	@Override
	public final void onError(String url, int kind) {
		// Only kinds -3 and -1 store the url; every other kind is ignored.
		switch (kind) {
		  case -3:
		  case -1:
			activity.lastBadHtml = url;
			return;
		}
	}
}
