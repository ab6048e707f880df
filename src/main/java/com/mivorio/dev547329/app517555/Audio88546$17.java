package com.mivorio.dev547329.app517555;

final class Audio88546$17 implements TrackInfoListener {
	final Audio88546 audio;
	final AudioItem item;

	Audio88546$17(Audio88546 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before the fields are refilled and dialog 2 is shown.
		audio.removeDialog(3);
		Audio88546.resetTrackState(audio);
		audio.trackInfoTitle = this.item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			// With no info, artist, album and year become empty strings instead of null.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		Audio88546.fillTrackFields(audio);
		// Set before prepareDialog and showDialog, which run last.
		audio.showingTrackInfo = true;
		Audio88546.prepareDialog(audio);
		audio.showDialog(2);
	}
}
