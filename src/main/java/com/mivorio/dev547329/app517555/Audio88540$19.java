package com.mivorio.dev547329.app517555;

import android.widget.Toast;

final class Audio88540$19 implements Runnable {            
	final Audio88540 owner;
		
	Audio88540$19(Audio88540 o) {
		owner = o;
	}


	/**
	 * Closes dialog 3 and shows a long toast instead of dialog 2.
	 */
	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	
	}				
}
