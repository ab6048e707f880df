/*
 * Runnable that swaps the pending track-info dialog for the track info dialog, filling it only
 * from the item's title and description.
 */
package com.mivorio.dev547329.app517555;

final class Audio88548BasicInfoTask
implements
	Runnable
{
	final Audio88548 activity;
	final AudioItem item;
	
	Audio88548BasicInfoTask(Audio88548 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		
		activity.removeDialog(Audio88548.DIALOG_GET_TRACK_INFO);
		
		activity.clearTrackInfoTask();
		
		activity.trackInfoTitle = item.title;
		// There is no lookup result here, so the other fields are blanked rather than keeping
		// values left from an earlier item.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.resetTrackInfoPanel();
		
		activity.showingTrackInfo = true;
		activity.showDialog(Audio88548.DIALOG_TRACK_INFO);
	}
}
