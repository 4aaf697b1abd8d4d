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
        activity.trackInfoTask = null;
        // Here the pending item is cleared before the fields are filled, while the metadata path
        // clears it after them.
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
