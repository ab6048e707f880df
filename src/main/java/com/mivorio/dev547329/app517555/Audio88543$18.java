package com.mivorio.dev547329.app517555;

final class Audio88543$18
  implements Runnable
{
  final Audio88543 audio;
  final AudioItem item;

  Audio88543$18(Audio88543 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Used when no track info is available; it fills dialog 2 with only the item's title and
    // description.
    this.audio.removeDialog(3);
    Audio88543.access$5100(this.audio);
    Audio88543.access$5300(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // The fields are cleared so data from an earlier track is not shown.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio88543.access$4900(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
