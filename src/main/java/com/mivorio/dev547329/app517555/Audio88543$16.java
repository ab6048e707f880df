package com.mivorio.dev547329.app517555;

/**
 * Receives one item's stream lookup result; error codes other than -3 and -1 leave lastBadHtml
 * unchanged.
 */
final class Audio88543$16
  implements ItemCallback.Listener
{
  final Audio88543 audio;
  final AudioItem item;

  Audio88543$16(Audio88543 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onError(String info, int msg)
  {
    // keep the response text for error codes -3 and -1
    if ((msg == -3) || (msg == -1))
      this.audio.lastBadHtml = info;
  }

  @Override
  public final void onResult(ExpandResult result)
  {
    // The item captured at construction is passed on with the result.
    Audio88543.access$3100(this.audio, this.item, result);
  }
}
