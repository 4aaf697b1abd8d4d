package com.evletix.mixalbum.adellabaru;

final class Audio600841_TrackInfoFetchListener implements ShoutcastMetadataTask.FetchCallback {
    final Audio600841 activity;
    final AudioItem item;
    
    Audio600841_TrackInfoFetchListener(Audio600841 audio, AudioItem audioItem) {
        activity = audio;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(FetchResult fetchResult) {
        // Passes on the item captured at creation, so the result stays tied to the item it was
        // fetched for.
        activity.showTrackInfo(item, fetchResult);
    }
    
    @Override
    public final void onBadHtml(String url, int code) {
        // Only response codes -3 and -1 keep the stream's url in lastBadHtml, and any other code
        // leaves the previously stored value untouched.
        if (code == -3 || code == -1) {
            activity.lastBadHtml = url;
        }
    }
}
