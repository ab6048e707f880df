/*
 * Used when track info cannot be fetched for one item on the Audio88546 screen. It closes the
 * loading dialog, stops the spinner and shows the track-info dialog built only from the item,
 * clearing the other shared fields.
 */
package com.mivorio.dev547329.app517555;

final class Audio88546TrackInfoFallback implements Runnable {
	final Audio88546 activity;
	final AudioItem item;

	Audio88546TrackInfoFallback(Audio88546 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Fills the same fields as a null-info result, but resetTrackInfoPanel runs before the
		// fields are set.
		activity.removeDialog(Audio88549.GETTING_TRACK_INFO_DIALOG);
		activity.stopRefreshSpinner();
		activity.resetTrackInfoPanel();
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.clearTrackInfoTask();
		// The flag is set before showDialog, the same order the track-info callbacks use.
		activity.showingTrackInfo = true;
		activity.showDialog(Audio88549.AUDIOTRACK_INFO_DIALOG);
	}
}
