package com.mivorio.dev547329.app517555;

final class Audio88542StreamInfoCallback
	implements ItemCallback.Listener
{
	
	
	Audio88542StreamInfoCallback(Audio88542 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onError(String url, int errorCode)
	{
		switch (errorCode)
		{
		// Only these two codes record the url in lastBadHtml. All other codes are ignored.
		case -3: 
		case -1: 
			activity.lastBadHtml = url;
			break;
		}
	}
	
	@Override
	public final void onResult(StreamInfo result)
	{
		// Uses the item captured when this listener was created.
		activity.showTrackInfo(item, result);
	}
	
	final Audio88542 activity;
	final AudioItem item;
}
