/*
 * On a failed lookup for Audio88543, removes dialog 3 and shows the long unable-to-get-track-info
 * toast; no track field and no dialog 2 is touched.
 */
package com.mivorio.dev547329.app517555;

import android.widget.Toast;

final class Audio88543TrackInfoErrorRunnable
  implements Runnable
{
  final Audio88543 activity;

  Audio88543TrackInfoErrorRunnable(Audio88543 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
