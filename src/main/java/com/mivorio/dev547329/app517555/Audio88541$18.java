package com.mivorio.dev547329.app517555;

final class Audio88541$18 implements Runnable {
    final Audio88541 owner;
	final AudioItem item;
		
	Audio88541$18(Audio88541 o, AudioItem item) {
		owner = o;
		this.item = item;
	}

	/**
	 * Fills the same fields as a null track-info result. Every track field is left blank before
	 * dialog 2 is shown.
	 */
	@Override
	public void run() {					
		owner.removeDialog(3);
		Audio88541.access$5100(owner);
		Audio88541.access$5300(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoYear = "";
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio88541.access$4900(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
