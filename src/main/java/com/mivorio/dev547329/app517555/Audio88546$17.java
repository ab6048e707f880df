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
		audio.trackTitle = this.item.title;
		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		} else {
			// With no info, artist, album and year become empty strings instead of null.
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackComment = "";
		audio.trackDescription = this.item.description;
		Audio88546.fillTrackFields(audio);
		// Set before prepareDialog and showDialog, which run last.
		audio.trackInfoReady = true;
		Audio88546.prepareDialog(audio);
		audio.showDialog(2);
	}
}
