package com.evletix.mixalbum.adellabaru;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network state the screens' cache sync reads. The application hands over its Context once,
 * in init, so the checks take none.
 */
public final class NetworkUtils {

    private static Context context;

    private NetworkUtils() {
    }

    public static void init(Context context) {
        // The application context is kept, so the static field holds no activity.
        NetworkUtils.context = context.getApplicationContext();
    }

    public static boolean isWifiConnected() {
        NetworkInfo network = getActiveNetwork();
        // Only Wi-Fi counts here. With no active network this is false.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isOnline() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected();
    }

    private static NetworkInfo getActiveNetwork() {
        // getActiveNetworkInfo returns null when no network is active; init must have run before
        // this call.
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}
