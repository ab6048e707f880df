package com.mivorio.dev547329.app517555;

final class Audio88541$17 implements TrackInfoListener {            
	final Audio88541 owner;
	final AudioItem item;		
		
	Audio88541$17(Audio88541 o, AudioItem item) {
		owner = o;
		this.item = item;
	}

	/**
	 * A null trackInfo blanks title, artist and album but still shows dialog 2 with the item's own
	 * title and subtitle.
	 */
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio88541.access$5100(owner);
		owner.itemTitle = item.title;			
		if (trackInfo != null) {
			owner.trackTitle = trackInfo.title;
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
		} else {
			owner.trackTitle = "";
			owner.trackArtist = "";
			owner.trackAlbum = "";
		}
		owner.trackComment = "";
		owner.itemSubtitle = item.subtitle;
		Audio88541.access$4900(owner);
		owner.infoLoaded = true;
		Audio88541.access$5300(owner);
		owner.showDialog(2);
	}				
}
