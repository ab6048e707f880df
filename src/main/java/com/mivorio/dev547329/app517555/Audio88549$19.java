package com.mivorio.dev547329.app517555;

import android.widget.Toast;

final class Audio88549$19 implements Runnable {
    final Audio88549 activity;
    
    Audio88549$19(final Audio88549 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
