/*
 * Fills the Audio88543 info panel when a track info lookup finishes, with title and description
 * from the bound item and artist, album and year from the result, or blank when the result is
 * null.
 */
package com.mivorio.dev547329.app517555;

final class Audio88543TrackInfoCallback
  implements TrackInfoListener
{
  final Audio88543 activity;
  final AudioItem item;

  Audio88543TrackInfoCallback(Audio88543 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo result)
  {
    // Raw dialog ids are used: 3 is removed here and 2 shown at the end, where the other screens'
    // callbacks use Audio88549's named constants.
    this.activity.removeDialog(3);
    this.activity.stopRefreshAction();
    this.activity.trackInfoTitle = this.item.title;
    if (result != null)
    {
      this.activity.trackInfoArtist = result.artist;
      this.activity.trackInfoAlbum = result.album;
      this.activity.trackInfoYear = result.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.clearTrackInfoTask();
    this.activity.showingTrackInfo = true;
    this.activity.resetTrackInfoPanel();
    this.activity.showDialog(2);
  }
}
