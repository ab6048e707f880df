package com.mivorio.dev547329.app517555;

final class Audio88542$16
	implements ItemCallback.Listener
{
	
	
	Audio88542$16(Audio88542 audio88542, AudioItem audioitem)
	{
		audio = audio88542;
		item = audioitem;
	}
	
	@Override
	public final void onError(String filename, int errorCode)
	{
		switch (errorCode)
		{
		// Only these two codes record the filename in lastBadHtml. All other codes are ignored.
		case -3: 
		case -1: 
			audio.lastBadHtml = filename;
			break;
		}
	}
	
	@Override
	public final void onResult(ExpandResult result)
	{
		// Uses the item captured when this listener was created.
		audio.showTrackInfo(item, result);
	}
	
	final Audio88542 audio;
	final AudioItem item;
}
