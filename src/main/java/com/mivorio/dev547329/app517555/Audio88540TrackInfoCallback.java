/*
 * Takes the tag lookup result for one item and fills the Audio88540 screen's track-info fields
 * from it and from the item before showing the info dialog.
 */
package com.mivorio.dev547329.app517555;

final class Audio88540TrackInfoCallback implements TrackInfoListener {            
	final Audio88540 activity;
	final AudioItem item;		
		
	Audio88540TrackInfoCallback(Audio88540 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * A null trackInfo blanks year, artist and album but still shows dialog 2 with the item's own
	 * title and description.
	 */
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog and refresh spinner stop first, on the null path too.
		activity.removeDialog(Audio88549.GETTING_TRACK_INFO_DIALOG);
		activity.stopRefreshSpinner();
		activity.trackInfoTitle = item.title;			
		if (trackInfo != null) {
			activity.trackInfoYear = trackInfo.year;
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
		} else {
			activity.trackInfoYear = "";
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The task is cleared and showingTrackInfo set before showDialog, which comes last so the
		// dialog reads the new fields.
		activity.clearTrackInfoTask();
		activity.showingTrackInfo = true;
		activity.resetTrackInfoPanel();
		activity.showDialog(Audio88549.AUDIOTRACK_INFO_DIALOG);
	}				
}
