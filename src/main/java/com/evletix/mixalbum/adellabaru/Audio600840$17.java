package com.evletix.mixalbum.adellabaru;

final class Audio600840$17 implements TrackInfoCallback {
    final Audio600840 this$0;
    final AudioItem val$item;
    
    Audio600840$17(Audio600840 audio_600840, AudioItem audio_item) {
        this$0 = audio_600840;
        this.val$item = audio_item;
    }
    
    @Override
    public final void onTrackDetails(TrackDetails info) {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.trackInfoTitle = val$item.title;
        // A null result still opens the info dialog, with artist, album and year left as empty
        // strings instead of null.
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
