package com.evletix.mixalbum.adellabaru;

final class Audio600840$18 implements Runnable {
    final Audio600840 this$0;
    final AudioItem val$item;
    
    Audio600840$18(Audio600840 audio_600840, AudioItem audio_item) {
        this$0 = audio_600840;
        this.val$item = audio_item;
    }
    
    @Override
    public final void run() {
        // This path never has fetched details, so only the item's own title and description are
        // filled in.
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        // Unlike the callback path, pendingItem is cleared before the fields are set, not after.
        this$0.showDialog(2);
    }
}
