package com.evletix.mixalbum.adellabaru;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ad. The screens call it
 * where the ad would load into their ad container and where it would be refreshed.
 */
public final class AdHelper {

    /**
     * Holds only static methods and is never instantiated.
     */
    private AdHelper() {
    }

    /**
     * Does nothing, so the container keeps whatever the layout put in it.
     */
    public static void loadAd(Context context, LinearLayout container) {
    }

    public static void refresh() {
    }
}
