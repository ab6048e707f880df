/*
 * Closes the Audio88550 getting-track-info dialog and shows a long failure toast, leaving the
 * refresh spinner, the task and showingTrackInfo untouched.
 */
package com.mivorio.dev547329.app517555;

import android.widget.Toast;

final class Audio88550TrackInfoErrorRunnable implements Runnable {
    final Audio88550 activity;
    Audio88550TrackInfoErrorRunnable(Audio88550 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio88549.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
