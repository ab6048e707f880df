/*
 * Shows the Audio88542 info dialog from the bound item alone: title and description come from the
 * item, and artist, album, year and shoutcast are blanked.
 */
package com.mivorio.dev547329.app517555;

final class Audio88542TrackInfoFallback
	implements Runnable
{
	
	
	Audio88542TrackInfoFallback(Audio88542 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(Audio88549.GETTING_TRACK_INFO_DIALOG);
		activity.stopRefreshSpinner();
		// The panel is reset here before the fields are set, whereas Audio88542TrackInfoCallback
		// resets it after.
		activity.resetTrackInfoPanel();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.clearTrackInfoTask();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio88549.AUDIOTRACK_INFO_DIALOG);
	}
	
	final Audio88542 activity;
	final AudioItem item;
}
