/*
 * Routes the stream lookup for one item to the Audio88547 screen. A result goes to showTrackInfo
 * together with the bound item, and codes -3 and -1 record the failing url in lastBadHtml.
 */
package com.mivorio.dev547329.app517555;

final class Audio88547StreamInfoCallback
	implements ItemCallback.Listener 
{
  final Audio88547 activity;
  final AudioItem item;
  
  Audio88547StreamInfoCallback(Audio88547 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(StreamInfo result)
  {
    activity.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Only error codes -3 and -1 record the url. Other codes are ignored.
    if (errorCode != -3 && errorCode != -1)
    {
      return;
    }
    activity.lastBadHtml = url;
  }
}
