package com.mivorio.dev547329.app517555;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast. The track-info fields are left unchanged.
 */
final class Audio88550$19 implements Runnable {
    final Audio88550 this_model;
    Audio88550$19(Audio88550 audio88550) {
        this.this_model = audio88550;
    }

    @Override
    public final void run() {
        this_model.removeDialog(3);
        Toast.makeText(this_model, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
