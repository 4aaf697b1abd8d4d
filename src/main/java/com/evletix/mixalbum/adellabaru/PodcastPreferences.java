/*
 * Reads the player mode, stored as an enum name under PLAYER_MODE in the default preferences, and
 * gives STREAM when none is stored.
 */
package com.evletix.mixalbum.adellabaru;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player settings. */
public class PodcastPreferences {

    public static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_MODE", PlayerMode.STREAM.name()));
    }
}
