/*
 * Fills the Audio88542 info panel when a track info lookup finishes: title and description come
 * from the bound item, while artist, album and year come from the lookup result, or are blanked
 * when that result is null.
 */
package com.mivorio.dev547329.app517555;

final class Audio88542TrackInfoCallback
	implements TrackInfoListener
{
	
	
	Audio88542TrackInfoCallback(Audio88542 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(Audio88549.GETTING_TRACK_INFO_DIALOG);
		activity.stopRefreshSpinner();
		activity.trackInfoTitle = item.title;
		// A non-null result is copied field by field without checks, so a null artist, album or
		// year in it stays null.
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.clearTrackInfoTask();
		activity.showingTrackInfo = true;
		activity.resetTrackInfoPanel();
		// All the fields are set before the info dialog is shown, so the dialog is built from them.
		activity.showDialog(Audio88549.AUDIOTRACK_INFO_DIALOG);
	}
	
	final Audio88542 activity;
	final AudioItem item;
}
