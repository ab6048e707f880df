/*
 * Runnable that dismisses the activity's progress dialog for fetching track info and shows a long
 * toast saying the info could not be fetched.
 */
package com.mivorio.dev547329.app517555;

import android.widget.Toast;

final class AudioActivityTrackInfoErrorRunnable implements Runnable {
    final Audio88545 activity;

    AudioActivityTrackInfoErrorRunnable(Audio88545 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio88549.GETTING_TRACK_INFO_DIALOG);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
