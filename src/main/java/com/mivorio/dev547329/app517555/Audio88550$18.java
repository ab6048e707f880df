package com.mivorio.dev547329.app517555;

/**
 * Shows dialog 2 with only the item's title and description. All other fields are cleared.
 */
final class Audio88550$18 implements Runnable {
    final Audio88550 this_model;
    final AudioItem val$item;
    Audio88550$18(Audio88550 audio88550, AudioItem audioitem) {
        this.this_model = audio88550;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this_model.removeDialog(3);
        this_model.updateTrackInfoMetaData();
        this_model.requestMetadata();
        this_model.trackInfoTitle = val$item.title;
        this_model.trackInfoArtist = "";
        this_model.trackInfoAlbum = "";
        this_model.trackInfoYear = "";
        this_model.trackInfoShoutcast = "";
        this_model.trackInfoDescription = val$item.description;
        this_model.updateTrackInfoControls();
        this_model.showingTrackInfo = true;
        this_model.showDialog(2);
    }
}
