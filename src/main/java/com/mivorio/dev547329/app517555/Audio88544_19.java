package com.mivorio.dev547329.app517555;

import android.widget.Toast;

final class Audio88544_19 implements Runnable {
	
	final Audio88544 this$0;

	Audio88544_19(Audio88544 this$0) {
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

}
