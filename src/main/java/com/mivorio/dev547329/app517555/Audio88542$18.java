package com.mivorio.dev547329.app517555;

final class Audio88542$18
	implements Runnable
{
	
	
	Audio88542$18(Audio88542 audio88542, AudioItem audioitem)
	{
		audio = audio88542;
		item = audioitem;
	}
	
	/**
	 * Shows track info without any lookup: only the item's title and description are set, and
	 * every other field is empty.
	 */
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.removeTimer();
		audio.buildAds();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.removeRelatedAudioItems();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
	final Audio88542 audio;
	final AudioItem item;
}
