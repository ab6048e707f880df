/*
 * Fallback for the Audio88550 screen when no track info is available. It closes the loading
 * dialog, stops the spinner and refills the shared track-info fields from the item alone before
 * showing dialog 2.
 */
package com.mivorio.dev547329.app517555;

/**
 * Shows dialog 2 with only the item's title and description. All other fields are cleared.
 */
final class Audio88550TrackInfoFallback implements Runnable {
    final Audio88550 activity;
    final AudioItem item;
    Audio88550TrackInfoFallback(Audio88550 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio88549.GETTING_TRACK_INFO_DIALOG);
        activity.stopRefreshSpinner();
        // resetTrackInfoPanel runs here before the fields are assigned.
        // Audio88550TrackInfoCallback calls it after assigning them.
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
}
