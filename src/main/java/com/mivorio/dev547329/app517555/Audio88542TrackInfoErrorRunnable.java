/*
 * Reports a failed track-info lookup on the Audio88542 screen: it removes the progress dialog and
 * shows a long toast, and no info dialog follows.
 */
package com.mivorio.dev547329.app517555;

import android.widget.Toast;

final class Audio88542TrackInfoErrorRunnable
	implements Runnable
{
	
	
	Audio88542TrackInfoErrorRunnable(Audio88542 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		// Unlike the fallback above, this does not call stopRefreshSpinner.
		activity.removeDialog(Audio88549.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio88542 activity;
}
