package com.evletix.mixalbum.adellabaru;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The audio cache settings. The application hands over its Context once, in init, so the calls
 * take none; AudioCacheMap keeps its files under this Context's files directory.
 */
public final class CachePreferences {

    static Context context;

    private CachePreferences() {
    }

    public static void init(Context context) {
        // Keeping the application context means the static field holds no activity.
        CachePreferences.context = context.getApplicationContext();
    }

    /**
     * The user's "cache audio" setting; on unless turned off.
     */
    public static boolean isCacheEnabled() {
        // init must have run first; the key defaults to true when it was never set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("audio_cache_enabled", true);
    }
}
