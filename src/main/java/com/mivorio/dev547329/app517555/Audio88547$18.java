package com.mivorio.dev547329.app517555;

final class Audio88547$18
	implements Runnable
{
  final Audio88547 this$0;
  final AudioItem val$item;
  
  Audio88547$18(Audio88547 audio, AudioItem audioitem)
  {
    this$0 = audio;
    val$item = audioitem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio88547.access$5100(this$0);
    Audio88547.access$5300(this$0);
    // Fills the same fields as the track-info callback, leaving artist, album, year and shoutcast
    // empty, then shows dialog 2.
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Audio88547.access$4900(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
