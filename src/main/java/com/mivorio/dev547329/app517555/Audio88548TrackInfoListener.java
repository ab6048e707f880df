/*
 * Receives a track info lookup result for one item, closes the pending dialog, copies artist,
 * album and year into the activity's fields, and opens the track info dialog.
 */
package com.mivorio.dev547329.app517555;

final class Audio88548TrackInfoListener
implements
	TrackInfoListener
{
	final Audio88548 activity;
	final AudioItem item;
	
	Audio88548TrackInfoListener(Audio88548 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(Audio88548.DIALOG_GET_TRACK_INFO);
		
		activity.clearTrackInfoTask();
		
		activity.trackInfoTitle = item.title;
		
		if (trackInfo!=null) {						
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			// A null result still opens the dialog, with these fields blanked so values from an
			// earlier item do not show.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.resetTrackInfoPanel();
		
		activity.showingTrackInfo = true;
		activity.showDialog(Audio88548.DIALOG_TRACK_INFO);
	}
}
