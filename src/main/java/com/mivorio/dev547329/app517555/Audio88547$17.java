package com.mivorio.dev547329.app517555;

final class Audio88547$17
	implements TrackInfoListener
{
  final Audio88547 this$0;
  final AudioItem val$item;
  
  Audio88547$17(Audio88547 audio, AudioItem audioitem)
  {
    this$0 = audio;
    val$item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    this$0.removeDialog(3);
    Audio88547.access$5100(this$0);
    // The title and description always come from the item. A null trackinfo blanks artist, album
    // and year so no earlier track's values remain.
    this$0.trackInfoTitle = val$item.title;
    if (trackinfo != null)
    {
      this$0.trackInfoArtist = trackinfo.artist;
      this$0.trackInfoAlbum = trackinfo.album;
      this$0.trackInfoYear = trackinfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Audio88547.access$4900(this$0);
    this$0.showingTrackInfo = true;
    Audio88547.access$5300(this$0);
    this$0.showDialog(2);
  }
}
