package com.mivorio.dev547329.app517555;

import android.widget.Toast;

final class Audio88547$19
	implements Runnable
{
  final Audio88547 this$0;
  
  Audio88547$19(Audio88547 audio)
  {
    this$0 = audio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed before the message.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
