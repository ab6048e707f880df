package com.mivorio.dev547329.app517555;

final class Audio88546$18 implements Runnable {
	final Audio88546 audio;
	final AudioItem item;

	Audio88546$18(Audio88546 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Fills the same fields as a null-info result, but prepareDialog runs before the fields
		// are set.
		audio.removeDialog(3);
		Audio88546.resetTrackState(audio);
		Audio88546.prepareDialog(audio);
		audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		Audio88546.fillTrackFields(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
