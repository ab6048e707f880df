package com.mivorio.dev547329.app517555;

final class Audio88549$17 implements TrackInfoListener {
    final Audio88549 activity;
    final AudioItem item;
    
    Audio88549$17(final Audio88549 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 opens.
        this.activity.removeDialog(3);
        this.activity.stopRefreshSpinner();
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo clears artist, album and year to empty strings instead of keeping older
        // values.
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
        // The Shoutcast field is always cleared on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // All fields are set before the refresh so the panel shows the new values.
        this.activity.refreshTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.resetTrackInfoPanel();
        this.activity.showDialog(2);
    }
}
