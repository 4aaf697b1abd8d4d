/*
 * Receives Shoutcast metadata results for one audio item: track info goes to the activity's
 * showTrackInfo together with that item, while onBadHtml may record the stream url in lastBadHtml.
 */
package com.evletix.mixalbum.adellabaru;

final class TrackInfoFetchListener implements ShoutcastMetadataTask.FetchCallback {
    final Audio600842 activity;
    final AudioItem item;

    TrackInfoFetchListener(Audio600842 audio, AudioItem audioItem) {
        super();
        this.activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(FetchResult fetchResult) {
        activity.showTrackInfo(item, fetchResult);
    }

    @Override
    public final void onBadHtml(String url, int code) {
        // Only these error codes keep the stream's url.
        if (code == -3 || code == -1) {
            activity.lastBadHtml = url;
        }
    }
}
