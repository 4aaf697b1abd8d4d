package com.evletix.mixalbum.adellabaru;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public final class AppUtils {

    private AppUtils() {
    }

    /**
     * The theme of the given screen as the manifest sets it (the app's theme when the screen has none).
     */
    public static int getThemeId(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            // not in the manifest: the app's theme
            return activity.getApplicationInfo().theme;
        }
    }

    /**
     * The app's name, the fallback of the share text.
     */
    public static String getAppName(Context context, int themeId) {
        // themeId is not used. The label comes from the application info alone.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
