package com.mivorio.dev547329.app517555;

import android.widget.Toast;

final class Audio88543$19
  implements Runnable
{
  final Audio88543 audio;

  Audio88543$19(Audio88543 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
