package com.evletix.mixalbum.adellabaru;

/**
 * Receives the tags that AssetMetadataTask or RemoteMetadataTask read, on the main thread; null
 * when the file could not be read.
 */
public interface TrackInfoCallback {

    /**
     * Even when details is not null, any of its fields may be null.
     */
    void onTrackDetails(TrackDetails details);
}
