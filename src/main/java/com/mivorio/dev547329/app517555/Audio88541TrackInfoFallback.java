/*
 * Fills the Audio88541 info panel from the bound item alone: its title and description are copied,
 * and year, artist, album and shoutcast are blanked before the info dialog opens.
 */
package com.mivorio.dev547329.app517555;

final class Audio88541TrackInfoFallback implements Runnable {
    final Audio88541 activity;
	final AudioItem item;
		
	Audio88541TrackInfoFallback(Audio88541 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {					
		activity.removeDialog(Audio88549.GETTING_TRACK_INFO_DIALOG);
		activity.stopRefreshSpinner();
		activity.resetTrackInfoPanel();
		// The item is read when run executes, not at construction, so changes made to it in
		// between show up here.
		activity.trackInfoTitle = item.title;
		activity.trackInfoYear = "";
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.clearTrackInfoTask();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio88549.AUDIOTRACK_INFO_DIALOG);
	}
}
