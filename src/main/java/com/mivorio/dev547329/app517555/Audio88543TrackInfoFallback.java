/*
 * Shows the Audio88543 info dialog from the bound item alone: title and description are copied,
 * and artist, album, year and shoutcast are blanked.
 */
package com.mivorio.dev547329.app517555;

final class Audio88543TrackInfoFallback
  implements Runnable
{
  final Audio88543 activity;
  final AudioItem item;

  Audio88543TrackInfoFallback(Audio88543 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.stopRefreshAction();
    // The panel is reset before the fields are set, while Audio88543TrackInfoCallback resets it
    // only after setting them.
    this.activity.resetTrackInfoPanel();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.clearTrackInfoTask();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
