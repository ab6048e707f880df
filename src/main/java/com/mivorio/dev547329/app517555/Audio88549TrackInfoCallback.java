/*
 * Fills the Audio88549 info panel when a track info lookup ends: title and description from the
 * bound item, artist, album and year from the result, or blank for a null result. The dialog id
 * constants it uses belong to Audio88549 and are also used by the other screens' callbacks.
 */
package com.mivorio.dev547329.app517555;

final class Audio88549TrackInfoCallback implements TrackInfoListener {
    final Audio88549 activity;
    final AudioItem item;
    
    Audio88549TrackInfoCallback(Audio88549 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(Audio88549.GETTING_TRACK_INFO_DIALOG);
        this.activity.stopRefreshSpinner();
        this.activity.trackInfoTitle = this.item.title;
        // Result fields are copied without checks, so a null artist, album or year stays null.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.clearTrackInfoTask();
        this.activity.showingTrackInfo = true;
        this.activity.resetTrackInfoPanel();
        this.activity.showDialog(Audio88549.AUDIOTRACK_INFO_DIALOG);
    }
}
