package com.mivorio.dev547329.app517555;

final class AudioActivityTrackInfoRunnable implements Runnable {
    final AudioItem val$item;
    final Audio88545 activity;

    AudioActivityTrackInfoRunnable(Audio88545 iobject, AudioItem audio) {
        this.activity = iobject;
        val$item = audio;
    }

    @Override
    public final void run() {
        // Same display path as the track-info callback, but with all track fields blanked and
        // title and description taken from the item.
        activity.removeDialog(3);

        Audio88545.access$5100(activity);

        Audio88545.access$5300(activity);

        // Fields are set after access$5300 is called, unlike in the callback.
        activity.trackInfoTitle = val$item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum  = "";
        activity.trackInfoYear   = "";
        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = val$item.description;
        Audio88545.access$4900(activity);

        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
}
