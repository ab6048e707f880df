package com.mivorio.dev547329.app517555;

import android.widget.Toast;

final class AudioActivityTrackInfoErrorRunnable implements Runnable {
    final Audio88545 activity;

    AudioActivityTrackInfoErrorRunnable(Audio88545 iobject) {
        activity = iobject;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, then a long toast reports the failure.
        activity.removeDialog(3);

        Toast t = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        t.show();
    }
}
