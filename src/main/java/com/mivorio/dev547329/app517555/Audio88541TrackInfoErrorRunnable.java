/*
 * Closes the Audio88541 getting-track-info dialog and shows a long failure toast, leaving the
 * refresh spinner and showingTrackInfo as they are.
 */
package com.mivorio.dev547329.app517555;

import android.widget.Toast;

final class Audio88541TrackInfoErrorRunnable implements Runnable {            
	final Audio88541 activity;
		
	Audio88541TrackInfoErrorRunnable(Audio88541 activity) {
		this.activity = activity;
	}


	@Override
	public void run() {
		activity.removeDialog(Audio88549.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	
	}				
}
