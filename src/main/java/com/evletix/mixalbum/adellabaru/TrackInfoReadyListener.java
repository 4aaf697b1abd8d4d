/*
 * Fills the activity's track-info fields when details arrive for one item, then closes dialog 3
 * and opens dialog 2. Title and description always come from the item; artist, album and year come
 * from the details, or become empty strings when the details are null. The Shoutcast field is
 * cleared, scroll reset to 0, and the pending item cleared just before the dialog opens.
 */
package com.evletix.mixalbum.adellabaru;

final class TrackInfoReadyListener implements TrackInfoCallback {
    final Audio600842 activity;
    final AudioItem item;

    TrackInfoReadyListener(Audio600842 audio, AudioItem audioItem) {
        super();
        this.activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }
}
