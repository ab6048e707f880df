/*
 * Runnable that closes the pending track-info dialog and reports the failure with a long toast
 * instead of showing any track details.
 */
package com.mivorio.dev547329.app517555;

import android.widget.Toast;

final class Audio88548InfoFailedTask
implements
	Runnable
{
	final Audio88548 activity;
	
	Audio88548InfoFailedTask(Audio88548 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		
		activity.removeDialog(Audio88548.DIALOG_GET_TRACK_INFO);

		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
