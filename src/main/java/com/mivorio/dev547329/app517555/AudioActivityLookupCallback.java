package com.mivorio.dev547329.app517555;

/**
 * Receives the result of a lookup for an audio item.
 */
final class AudioActivityLookupCallback implements ItemCallback.Listener {
    final AudioItem item;
    final Audio88545 activity;

    /**
     * Create an instance to handle lookups.
     * @param activity The audio activity containing this callback.
     * @param item The audio item that is looked up.
     */
    AudioActivityLookupCallback(Audio88545 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String lastBadHtml, int error) {
        // Only error codes -3 and -1 record the stream url on the activity. All other codes
        // are dropped.
        if ((error == -3) || (error == -1)) {
            activity.lastBadHtml = lastBadHtml;
        }
    }
}
