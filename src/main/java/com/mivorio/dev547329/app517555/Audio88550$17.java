package com.mivorio.dev547329.app517555;

/**
 * Fills the track-info fields for one item and then shows dialog 2.
 */
final class Audio88550$17 implements TrackInfoListener {
    final Audio88550 this_model;
    final AudioItem val$item;
    Audio88550$17(Audio88550 audio88550, AudioItem audioitem) {
        this.this_model = audio88550;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this_model.removeDialog(3);
        this_model.updateTrackInfoMetaData();
        this_model.trackInfoTitle = val$item.title;
        // A null result clears artist, album and year, so values from an earlier track are not
        // shown.
        if (trackinfo != null) {
            this_model.trackInfoArtist = trackinfo.artist;
            this_model.trackInfoAlbum = trackinfo.album;
            this_model.trackInfoYear = trackinfo.year;
        } else {
            this_model.trackInfoArtist = "";
            this_model.trackInfoAlbum = "";
            this_model.trackInfoYear = "";
        }
        // Always cleared here, whatever the result.
        this_model.trackInfoShoutcast = "";
        this_model.trackInfoDescription = val$item.description;
        // Every field is set before the controls are refreshed and before dialog 2 is shown.
        this_model.updateTrackInfoControls();
        this_model.showingTrackInfo = true;
        this_model.requestMetadata();
        this_model.showDialog(2);
    }
}
