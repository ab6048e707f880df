/*
 * Passes the outcome of a stream info lookup for one item to its Audio88541 screen: a result goes
 * to showTrackInfo with the bound item, and some errors record the url.
 */
package com.mivorio.dev547329.app517555;

final class Audio88541StreamInfoCallback implements ItemCallback.Listener {        
	final Audio88541 activity;
	final AudioItem item;
		
	Audio88541StreamInfoCallback(Audio88541 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onResult(StreamInfo result) {
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the url. Other codes leave lastBadHtml unchanged.
		switch (errorCode) {
			case -3:
			case -1:
				// Overwrites any earlier url, so lastBadHtml keeps only the latest failure.
				activity.lastBadHtml = url;
				break;
		}									
	}				
}
