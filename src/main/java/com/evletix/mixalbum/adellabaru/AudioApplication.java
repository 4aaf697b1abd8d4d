package com.evletix.mixalbum.adellabaru;

import android.app.Application;

/**
 * Hands the application Context, once, to the helpers that are called without one.
 */
public class AudioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity or service is created, so these helpers
        // have a Context when first used.
        NetworkUtils.init(this);
        CachePreferences.init(this);
    }
}
