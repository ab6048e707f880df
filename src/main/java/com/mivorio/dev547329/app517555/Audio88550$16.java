package com.mivorio.dev547329.app517555;

/**
 * Bound to one item. Stores the returned HTML only for reasons -3 and -1.
 */
final class Audio88550$16 implements ItemCallback.Listener {
    final Audio88550 this_model;
    final AudioItem val$item;
    Audio88550$16(Audio88550 audio88550, AudioItem audioitem) {
        this.this_model = audio88550;
        this.val$item = audioitem;
    }

    @Override
    public final void onError(String html, int reason) {
        switch (reason) {
        // Falls through to -1. Every other reason is ignored.
        case -3: 
        
        case -1: 
            this.this_model.lastBadHtml = html;
            break;
        }
    }

    @Override
    public final void onResult(ExpandResult result) {
        Audio88550.initCallback1(this_model, val$item, result);
    }
}
