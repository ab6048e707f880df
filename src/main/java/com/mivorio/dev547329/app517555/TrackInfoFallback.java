package com.mivorio.dev547329.app517555;

/**
 * Shows the track-info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are left blank.
 */
final class TrackInfoFallback implements Runnable {
    TrackInfoFallback(Audio88551 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run()
    {
		activity.removeDialog(3);

		activity.cancelTrackInfoFallback();

		// Here the dialog is prepared before the fields are set.
		activity.prepareTrackInfoDialog();
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
        activity.beginTrackInfoActionBarTitleFlasher();

		activity.showingTrackInfo = true;

		activity.showDialog(2);
    }

    private final Audio88551 activity;
    private final AudioItem item;
}
