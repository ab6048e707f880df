/*
 * Listener that, when a track lookup finishes, closes the progress dialog, fills the activity's
 * track info fields and opens the track info dialog.
 */
package com.mivorio.dev547329.app517555;

final class TrackInfoLoadedListener implements TrackInfoListener {
    TrackInfoLoadedListener(Audio88551 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public void onTrackInfo(TrackInfo info)
	{
        activity.removeDialog(Audio88549.GETTING_TRACK_INFO_DIALOG);

        activity.stopRefreshSpinner();

        // Title and description always come from the item.
        activity.trackInfoTitle = item.title;

        // Artist, album and year come from the result; a null result blanks them but still opens
        // the dialog.
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.clearTrackInfoTask();

        activity.showingTrackInfo = true;

        // Unlike the fallback, the panel is reset after the fields are set, just before the dialog
        // is shown.
        activity.resetTrackInfoPanel();
        activity.showDialog(Audio88549.AUDIOTRACK_INFO_DIALOG);
	}

    private final Audio88551 activity;
    private final AudioItem item;
}
