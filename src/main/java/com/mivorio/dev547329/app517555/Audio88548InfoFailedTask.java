package com.mivorio.dev547329.app517555;

import android.widget.Toast;

final class Audio88548InfoFailedTask
implements
	Runnable
{
	final Audio88548 outer;
	
	Audio88548InfoFailedTask(Audio88548 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		
		// Track info fields are left as they were; only the dialog is removed and a toast is
		// shown.
		outer.removeDialog(3);

		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
