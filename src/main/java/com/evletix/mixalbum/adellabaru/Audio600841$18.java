package com.evletix.mixalbum.adellabaru;

final class Audio600841$18 implements Runnable {
    final Audio600841 this$0;
    final AudioItem val$item;
    
    Audio600841$18(Audio600841 audio_600841, AudioItem audio_item) {
        this$0 = audio_600841;
        this.val$item = audio_item;
    }
    
    @Override
    public final void run() {
        // This path never has fetched details, so only the item's own title and description are
        // filled in.
        this$0.removeDialog(3);
        Audio600841.access$4500(this$0);
        Audio600841.access$4700(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio600841.access$4300(this$0);
        this$0.showingTrackInfo = true;
        // Unlike the callback path, access$4700 runs before the fields are set, not after.
        this$0.showDialog(2);
    }
}
