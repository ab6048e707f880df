/*
 * Passes the outcome of a stream info lookup for one item to its Audio88543 screen, showing a
 * result and recording the url of some errors.
 */
package com.mivorio.dev547329.app517555;

final class Audio88543StreamInfoCallback
  implements ItemCallback.Listener
{
  final Audio88543 activity;
  final AudioItem item;

  Audio88543StreamInfoCallback(Audio88543 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // keep the url for error codes -3 and -1
    if ((errorCode == -3) || (errorCode == -1))
      this.activity.lastBadHtml = url;
  }

  @Override
  public final void onResult(StreamInfo result)
  {
    // Unlike the other screens' stream callbacks, this one calls showStreamTrackInfo rather than
    // showTrackInfo.
    this.activity.showStreamTrackInfo(this.item, result);
  }
}
