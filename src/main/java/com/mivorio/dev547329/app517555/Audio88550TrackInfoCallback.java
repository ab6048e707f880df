/*
 * Fills the Audio88550 info panel when a track info lookup finishes: title and description come
 * from the bound item, and artist, album and year from the result, or are blanked when the result
 * is null.
 */
package com.mivorio.dev547329.app517555;

final class Audio88550TrackInfoCallback implements TrackInfoListener {
    final Audio88550 activity;
    final AudioItem item;
    Audio88550TrackInfoCallback(Audio88550 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(Audio88549.GETTING_TRACK_INFO_DIALOG);
        activity.stopRefreshSpinner();
        activity.trackInfoTitle = item.title;
        // A non-null result is copied field by field without checks, so a null artist, album or
        // year in it stays null.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.clearTrackInfoTask();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoPanel();
        activity.showDialog(Audio88549.AUDIOTRACK_INFO_DIALOG);
    }
}
