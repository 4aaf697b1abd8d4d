package com.evletix.mixalbum.adellabaru;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the cache and playback state of a track, the absolute path of its
 * downloaded file, whether that file is kept, and the stored playback position.
 */
public class CacheItem implements Serializable {

    /**
     * The fixed id lets stored maps still deserialize after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * A new item is NONE, with an empty file name, not pinned, and at position 0.
     */
    CacheStatus status = CacheStatus.NONE;
    String fileName = "";
    boolean pinned;
    /**
     * The position is in ms; AudioService compares it with MediaPlayer durations.
     */
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
