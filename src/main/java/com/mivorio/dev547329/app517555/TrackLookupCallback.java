package com.mivorio.dev547329.app517555;

/**
 * Hands a stream lookup result for one item back to the activity. For codes -3 and -1 it keeps the
 * stream url.
 */
final class TrackLookupCallback implements ItemCallback.Listener {
    TrackLookupCallback(Audio88551 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onError(String url, int responseCode)
    {
        if (responseCode == -3 ||
                responseCode == -1)
        {
            activity.lastBadHtml = url;
        }
    }

    @Override
    public void onResult(StreamInfo result)
    {   
        activity.showTrackInfo(item, result);
    }

    private final Audio88551 activity;
    private final AudioItem item;
}
