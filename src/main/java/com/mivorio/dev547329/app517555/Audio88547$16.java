package com.mivorio.dev547329.app517555;

final class Audio88547$16
	implements ItemCallback.Listener 
{
  final Audio88547 this$0;
  final AudioItem val$item;
  
  Audio88547$16(Audio88547 audio, AudioItem audioitem)
  {
    this$0 = audio;
    val$item = audioitem;
  }

  @Override
  public final void onResult(ExpandResult audioresult)
  {
    Audio88547.access$3100(this$0, val$item, audioresult);
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only error codes -3 and -1 record the page text. Other codes are ignored.
    if (i != -3 && i != -1)
    {
      return;
    }
    this$0.lastBadHtml = s;
  }
}
