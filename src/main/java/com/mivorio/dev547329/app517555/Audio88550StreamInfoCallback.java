/*
 * Forwards the outcome of a stream info lookup to its Audio88550 screen: a result is shown through
 * showTrackInfo together with the bound item.
 */
package com.mivorio.dev547329.app517555;

/**
 * Bound to one item. Stores the url only for reasons -3 and -1.
 */
final class Audio88550StreamInfoCallback implements ItemCallback.Listener {
    final Audio88550 activity;
    final AudioItem item;
    Audio88550StreamInfoCallback(Audio88550 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String url, int reason) {
        switch (reason) {
        // Falls through to -1, so both codes take the same branch and overwrite any earlier
        // lastBadHtml.
        case -3: 
        
        case -1: 
            this.activity.lastBadHtml = url;
            break;
        }
    }

    @Override
    public final void onResult(StreamInfo result) {
        activity.showTrackInfo(item, result);
    }
}
