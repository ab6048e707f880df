/*
 * Shows the Audio88547 info dialog from the bound item alone: title and description are copied,
 * and artist, album, year and shoutcast are blanked.
 */
package com.mivorio.dev547329.app517555;

final class Audio88547TrackInfoFallback
	implements Runnable
{
  final Audio88547 activity;
  final AudioItem item;
  
  Audio88547TrackInfoFallback(Audio88547 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(Audio88549.GETTING_TRACK_INFO_DIALOG);
    activity.stopRefreshSpinner();
    // The panel is reset before the fields are written, while Audio88547TrackInfoCallback resets
    // it after writing them.
    activity.resetTrackInfoPanel();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.clearTrackInfoTask();
    activity.showingTrackInfo = true;
    activity.showDialog(Audio88549.AUDIOTRACK_INFO_DIALOG);
  }
}
