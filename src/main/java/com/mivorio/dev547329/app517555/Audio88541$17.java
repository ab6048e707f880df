package com.mivorio.dev547329.app517555;

final class Audio88541$17 implements TrackInfoListener {            
	final Audio88541 owner;
	final AudioItem item;		
		
	Audio88541$17(Audio88541 o, AudioItem item) {
		owner = o;
		this.item = item;
	}

	/**
	 * A null trackInfo blanks year, artist and album but still shows dialog 2 with the item's own
	 * title and description.
	 */
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio88541.access$5100(owner);
		owner.trackInfoTitle = item.title;			
		if (trackInfo != null) {
			owner.trackInfoYear = trackInfo.year;
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
		} else {
			owner.trackInfoYear = "";
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio88541.access$4900(owner);
		owner.showingTrackInfo = true;
		Audio88541.access$5300(owner);
		owner.showDialog(2);
	}				
}
