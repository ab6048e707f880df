/*
 * Fills the Audio88546 info panel once a track info lookup ends: title and description from the
 * bound item, artist, album and year from the result, or empty strings for a null result.
 */
package com.mivorio.dev547329.app517555;

final class Audio88546TrackInfoCallback implements TrackInfoListener {
	final Audio88546 activity;
	final AudioItem item;

	Audio88546TrackInfoCallback(Audio88546 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(Audio88549.GETTING_TRACK_INFO_DIALOG);
		activity.stopRefreshSpinner();
		activity.trackInfoTitle = this.item.title;
		// A non-null result is copied field by field without checks, so its null fields stay null.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.clearTrackInfoTask();
		// Set before resetTrackInfoPanel and showDialog, which run last.
		activity.showingTrackInfo = true;
		activity.resetTrackInfoPanel();
		activity.showDialog(Audio88549.AUDIOTRACK_INFO_DIALOG);
	}
}
