package com.evletix.mixalbum.adellabaru;

import android.media.MediaMetadataRetriever;

/**
 * Tags of one audio file. A tag that the file does not hold is null.
 */
public class TrackDetails {

    public final String artist;
    public final String album;
    public final String year;

    TrackDetails(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // The year is kept as the text the file holds; it is not parsed.
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
