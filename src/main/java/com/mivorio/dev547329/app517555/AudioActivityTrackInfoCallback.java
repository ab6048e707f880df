/*
 * Listener that fills the activity's track info fields from a TrackInfo result for one AudioItem,
 * then opens the track info dialog after dismissing the progress dialog and stopping the spinner.
 * A null result leaves artist, album and year empty, while title and description come from the
 * item.
 */
package com.mivorio.dev547329.app517555;

final class AudioActivityTrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio88545 activity;

    AudioActivityTrackInfoCallback(Audio88545 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(Audio88549.GETTING_TRACK_INFO_DIALOG);

        activity.stopRefreshSpinner();

        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum  = trackInfo.album;
            activity.trackInfoYear   = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum  = "";
            activity.trackInfoYear   = "";
        }
        // This listener supplies no shoutcast text, so the field is cleared on each call.
        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.description;
        activity.clearTrackInfoTask();

        activity.showingTrackInfo = true;
        activity.resetTrackInfoPanel();
        activity.showDialog(Audio88549.AUDIOTRACK_INFO_DIALOG);
    }
}
