/*
 * Runnable that opens the track info dialog using only the item's own title and description,
 * leaving artist, album, year and shoutcast blank, after closing the progress dialog, stopping the
 * spinner, resetting the panel and clearing the task.
 */
package com.mivorio.dev547329.app517555;

final class TrackInfoFallback implements Runnable {
    TrackInfoFallback(Audio88551 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run()
    {
		activity.removeDialog(Audio88549.GETTING_TRACK_INFO_DIALOG);

		activity.stopRefreshSpinner();

		activity.resetTrackInfoPanel();
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
        activity.clearTrackInfoTask();

		// The flag is set before showDialog, so the activity treats the dialog as showing.
		activity.showingTrackInfo = true;

		activity.showDialog(Audio88549.AUDIOTRACK_INFO_DIALOG);
    }

    private final Audio88551 activity;
    private final AudioItem item;
}
