package com.mivorio.dev547329.app517555;

final class Audio88542$17
	implements TrackInfoListener
{
	
	
	Audio88542$17(Audio88542 audio88542, AudioItem audioitem)
	{
		audio = audio88542;
		item = audioitem;
	}
	
	/**
	 * A null trackinfo gives empty artist, album and year rather than null. The title and
	 * description always come from the item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		audio.removeTimer();
		audio.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.removeRelatedAudioItems();
		audio.showingTrackInfo = true;
		audio.buildAds();
		// All the fields are set before showDialog(2), so the dialog is built from them.
		audio.showDialog(2);
	}
	
	final Audio88542 audio;
	final AudioItem item;
}
