package com.mivorio.dev547329.app517555;

import android.widget.Toast;

final class Audio88546$19 implements Runnable {
	final Audio88546 audio;

	Audio88546$19(Audio88546 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 3 is replaced by a long toast; no track dialog is shown.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
