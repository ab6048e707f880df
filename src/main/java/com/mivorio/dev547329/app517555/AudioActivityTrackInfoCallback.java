package com.mivorio.dev547329.app517555;

final class AudioActivityTrackInfoCallback implements TrackInfoListener {
    final AudioItem val$item;
    final Audio88545 activity;

    AudioActivityTrackInfoCallback(Audio88545 i, AudioItem audio) {
        this.activity = i;
        val$item = audio;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);

        Audio88545.access$5100(activity);

        activity.trackInfoTitle = val$item.title;
        // With no track info, artist, album and year are blanked so values from an earlier item do
        // not show. Title and description always come from the item.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum  = trackInfo.album;
            activity.trackInfoYear   = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum  = "";
            activity.trackInfoYear   = "";
        }
        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = val$item.description;
        Audio88545.access$4900(activity);

        activity.showingTrackInfo = true;
        Audio88545.access$5300(activity);
        activity.showDialog(2);
    }
}
