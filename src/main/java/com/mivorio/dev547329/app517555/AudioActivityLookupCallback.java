package com.mivorio.dev547329.app517555;

/**
 * Receives the result of a lookup for an audio item.
 */
final class AudioActivityLookupCallback implements ItemCallback.Listener {
    final AudioItem val$item;
    final Audio88545 activity;

    /**
     * Create an instance to handle lookups.
     * @param audio The outer audio activity containing this callback.
     * @param i The audio item that is looked up.
     */
    AudioActivityLookupCallback(Audio88545 audio, AudioItem i) {
        this.activity = audio;
        val$item = i;
    }

    @Override
    public final void onResult(ExpandResult expandResult) {
        Audio88545.access$3100(activity, val$item, expandResult);
    }

    @Override
    public final void onError(String lastBadHtml, int error) {
        // Only error codes -3 and -1 record the offending HTML on the activity. All other codes
        // are dropped.
        if ((error == -3) || (error == -1)) {
            activity.lastBadHtml = lastBadHtml;
        }
    }
}
