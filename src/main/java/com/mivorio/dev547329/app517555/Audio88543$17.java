package com.mivorio.dev547329.app517555;

final class Audio88543$17
  implements TrackInfoListener
{
  final Audio88543 audio;
  final AudioItem item;

  Audio88543$17(Audio88543 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo result)
  {
    // Dialog 3 is removed before the fields are filled, then dialog 2 is shown with them.
    this.audio.removeDialog(3);
    Audio88543.access$5100(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    if (result != null)
    {
      this.audio.trackInfoArtist = result.artist;
      this.audio.trackInfoAlbum = result.album;
      this.audio.trackInfoYear = result.year;
    }
    else
    {
      // Empty strings replace the old values, so a null result cannot show a previous track's
      // artist, album or year.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Always cleared, because this lookup gives no Shoutcast data.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio88543.access$4900(this.audio);
    // Set before showDialog so the dialog is built with the track info flag on.
    this.audio.showingTrackInfo = true;
    Audio88543.access$5300(this.audio);
    this.audio.showDialog(2);
  }
}
