/*
 * Shows the Audio88549 info dialog from the bound item alone, without a lookup result: title and
 * description are copied, and artist, album, year and shoutcast are blanked.
 */
package com.mivorio.dev547329.app517555;

final class Audio88549TrackInfoFallback implements Runnable {
    final Audio88549 activity;
    final AudioItem item;
    
    Audio88549TrackInfoFallback(Audio88549 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(Audio88549.GETTING_TRACK_INFO_DIALOG);
        this.activity.stopRefreshSpinner();
        // The panel is reset before the fields are written, while Audio88549TrackInfoCallback
        // resets it after writing them.
        this.activity.resetTrackInfoPanel();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.clearTrackInfoTask();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio88549.AUDIOTRACK_INFO_DIALOG);
    }
}
