/*
 * Runnable that closes the activity's getting-track-info dialog and shows a long toast saying
 * track info could not be fetched.
 */
package com.mivorio.dev547329.app517555;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Audio88551 activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
		activity.removeDialog(Audio88549.GETTING_TRACK_INFO_DIALOG);

		Toast.makeText(
		    activity,
		    R.string.unable_to_get_track_info,
	        Toast.LENGTH_LONG).show();
    }

    private final Audio88551 activity;
}
