package com.mivorio.dev547329.app517555;

import android.widget.Toast;

final class Audio88542$19
	implements Runnable
{
	
	
	Audio88542$19(Audio88542 audio88542)
	{
		audio = audio88542;
	}
	
	@Override
	public final void run()
	{
		// Unlike the fallback above, this does not call removeTimer.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
	
	final Audio88542 audio;
}
