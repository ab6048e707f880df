/*
 * Passes the stream lookup for one AudioItem back to the Audio88549 screen. onResult hands the
 * result and the bound item to showTrackInfo, and onError keeps the failing url in lastBadHtml.
 */
package com.mivorio.dev547329.app517555;

final class Audio88549StreamInfoCallback implements ItemCallback.Listener {
    final Audio88549 activity;
    final AudioItem item;
    
    Audio88549StreamInfoCallback(Audio88549 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final StreamInfo result) {
        // The item passed on is the one bound at construction, not anything taken from the result.
        this.activity.showTrackInfo(this.item, result);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int errorCode) {
        // Only codes -3 and -1 store the url. Every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1: {
                this.activity.lastBadHtml = lastBadHtml;
                break;
            }
        }
    }
}
