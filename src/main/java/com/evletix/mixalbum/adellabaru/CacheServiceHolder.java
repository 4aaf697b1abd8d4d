package com.evletix.mixalbum.adellabaru;

/**
 * Implemented by AudioCacheService. Its map reports every status change to a StatusListener.
 */
public interface CacheServiceHolder {

    interface StatusListener {
        /**
         * fromUri is the uri of the track whose status changed.
         */
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }
}
