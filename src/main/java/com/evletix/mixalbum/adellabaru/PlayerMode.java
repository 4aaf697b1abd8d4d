package com.evletix.mixalbum.adellabaru;

/** How the player gets a track: STREAM plays it from where it is. */
public enum PlayerMode {
    /**
     * The only mode.
     */
    STREAM
}
