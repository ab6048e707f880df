/*
 * Runnable that shows the track info dialog for an AudioItem with no fetched details: it dismisses
 * the progress dialog, stops the spinner, fills title and description from the item, blanks
 * artist, album, year and shoutcast text, and opens the dialog.
 */
package com.mivorio.dev547329.app517555;

final class AudioActivityTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio88545 activity;

    AudioActivityTrackInfoRunnable(Audio88545 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio88549.GETTING_TRACK_INFO_DIALOG);

        activity.stopRefreshSpinner();

        activity.resetTrackInfoPanel();

        // Fields are set after resetTrackInfoPanel is called, unlike in the callback.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum  = "";
        activity.trackInfoYear   = "";
        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.description;
        activity.clearTrackInfoTask();

        activity.showingTrackInfo = true;

        activity.showDialog(Audio88549.AUDIOTRACK_INFO_DIALOG);
    }
}
