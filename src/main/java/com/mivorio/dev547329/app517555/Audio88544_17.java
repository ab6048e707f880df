package com.mivorio.dev547329.app517555;

final class Audio88544_17 implements TrackInfoListener {
	
	final Audio88544 this$0;
	final AudioItem val$item;

	Audio88544_17(Audio88544 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		val$item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.resetTrackDisplay();
		this$0.trackInfoTitle = val$item.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";	
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackViews();
		this$0.showingTrackInfo = true;
		this$0.showTrackInfoDialog();
		this$0.showDialog(2);
	}

}
