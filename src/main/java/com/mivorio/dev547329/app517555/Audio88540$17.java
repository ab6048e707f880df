package com.mivorio.dev547329.app517555;

final class Audio88540$17 implements TrackInfoListener {            
	final Audio88540 owner;
	final AudioItem item;		
		
	Audio88540$17(Audio88540 o, AudioItem item) {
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
		Audio88540.access$5100(owner);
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
		Audio88540.access$4900(owner);
		owner.infoLoaded = true;
		Audio88540.access$5300(owner);
		owner.showDialog(2);
	}				
}
