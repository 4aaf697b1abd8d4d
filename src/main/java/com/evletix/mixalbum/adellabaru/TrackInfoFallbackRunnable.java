package com.evletix.mixalbum.adellabaru;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio600842 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio600842 audio, AudioItem audioItem) {
        super();
        this.activity = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.removeMyDialogsAndSetUpForAnother();
        // Here fadeTrackInfo runs before the fields are filled, while the metadata path calls it
        // after formatting.
        activity.fadeTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.formatTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
