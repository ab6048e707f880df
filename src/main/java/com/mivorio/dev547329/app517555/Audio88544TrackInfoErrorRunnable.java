/*
 * Handles a failed lookup on the Audio88544 screen by removing the progress dialog and showing a
 * long toast instead of the info dialog.
 */
package com.mivorio.dev547329.app517555;

import android.widget.Toast;

final class Audio88544TrackInfoErrorRunnable implements Runnable {
	
	final Audio88544 activity;

	Audio88544TrackInfoErrorRunnable(Audio88544 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audio88549.GETTING_TRACK_INFO_DIALOG);
		// Dialog 3 is removed first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
