/*
 * Receives the tags read for an item and shows them: it removes dialog 3, fills the activity's
 * track-info fields from the item and the tags, then shows dialog 2.
 */
package com.evletix.mixalbum.adellabaru;

final class Audio600841_TrackInfoReadyListener implements TrackInfoCallback {
    final Audio600841 activity;
    final AudioItem item;
    
    Audio600841_TrackInfoReadyListener(Audio600841 audio, AudioItem audioItem) {
        activity = audio;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackDetails(TrackDetails info) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result, which AssetMetadataTask gives when the retriever cannot read the asset,
        // leaves artist, album and year empty rather than null.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
