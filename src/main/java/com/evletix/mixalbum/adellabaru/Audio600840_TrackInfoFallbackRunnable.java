/*
 * Shows track info without reading any tags. It fills the activity's track-info fields from the
 * item alone, with empty artist, album, year and shoutcast text, then swaps dialog 3 for dialog 2.
 */
package com.evletix.mixalbum.adellabaru;

final class Audio600840_TrackInfoFallbackRunnable implements Runnable {
    final Audio600840 activity;
    final AudioItem item;
    
    Audio600840_TrackInfoFallbackRunnable(Audio600840 audio, AudioItem audioItem) {
        activity = audio;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The dialog always opens scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Unlike the callback path, pendingItem is cleared before the fields are set, not after.
        activity.showDialog(2);
    }
}
