/*
 * Fills the Audio88547 info panel when a track info lookup ends: title and description always come
 * from the bound item, and artist, album and year from the result, blanked when the result is
 * null.
 */
package com.mivorio.dev547329.app517555;

final class Audio88547TrackInfoCallback
	implements TrackInfoListener
{
  final Audio88547 activity;
  final AudioItem item;
  
  Audio88547TrackInfoCallback(Audio88547 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    activity.removeDialog(Audio88549.GETTING_TRACK_INFO_DIALOG);
    activity.stopRefreshSpinner();
    activity.trackInfoTitle = item.title;
    if (trackinfo != null)
    {
      activity.trackInfoArtist = trackinfo.artist;
      activity.trackInfoAlbum = trackinfo.album;
      activity.trackInfoYear = trackinfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.clearTrackInfoTask();
    // showingTrackInfo becomes true before the panel reset and the dialog, so both run with the
    // flag already set.
    activity.showingTrackInfo = true;
    activity.resetTrackInfoPanel();
    activity.showDialog(Audio88549.AUDIOTRACK_INFO_DIALOG);
  }
}
