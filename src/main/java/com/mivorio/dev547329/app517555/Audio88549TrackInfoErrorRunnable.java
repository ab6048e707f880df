/*
 * Runs when track info cannot be fetched on the Audio88549 screen. It removes the loading dialog
 * and shows a long toast, leaving the track-info fields and showingTrackInfo as they were.
 */
package com.mivorio.dev547329.app517555;

import android.widget.Toast;

final class Audio88549TrackInfoErrorRunnable implements Runnable {
    final Audio88549 activity;
    
    Audio88549TrackInfoErrorRunnable(Audio88549 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(Audio88549.GETTING_TRACK_INFO_DIALOG);
        // Dialog 3 is closed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
