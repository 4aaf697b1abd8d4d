package com.evletix.mixalbum.adellabaru;

/**
 * What a playlist manager is doing or last did. The names are stored in its preferences and sent
 * as the STATUS extra of its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * These names are stored and broadcast, so renaming a constant breaks values already saved.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
