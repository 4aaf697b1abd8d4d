package com.evletix.mixalbum.adellabaru;

final class Audio600840$16 implements ShoutcastMetadataTask.FetchCallback {
    final Audio600840 this$0;
    final AudioItem val$item;
    
    Audio600840$16(Audio600840 audio_600840, AudioItem audio_item) {
        this$0 = audio_600840;
        this.val$item = audio_item;
    }
    
    @Override
    public final void onTrackInfo(FetchResult trackinfo) {
        this$0.showTrackInfo(val$item, trackinfo);
    }
    
    @Override
    public final void onBadHtml(String html, int httpResponse) {
        // Only response codes -3 and -1 keep the stream's url in lastBadHtml, and any other code
        // leaves the previously stored value untouched.
        if (httpResponse == -3 || httpResponse == -1) {
            this$0.lastBadHtml = html;
        }
    }
}
