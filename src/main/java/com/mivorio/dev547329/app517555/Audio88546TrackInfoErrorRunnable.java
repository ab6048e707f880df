/*
 * Closes the Audio88546 getting-track-info dialog and shows a long failure toast, leaving the
 * refresh spinner, the task and showingTrackInfo as they are.
 */
package com.mivorio.dev547329.app517555;

import android.widget.Toast;

final class Audio88546TrackInfoErrorRunnable implements Runnable {
	final Audio88546 activity;

	Audio88546TrackInfoErrorRunnable(Audio88546 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audio88549.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
