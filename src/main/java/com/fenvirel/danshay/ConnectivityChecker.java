/*
 * Keeps the context in a static field, so any code can ask without passing one. It reports only
 * whether the active network is connected.
 */
package com.fenvirel.danshay;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it the application
 * context when it is created; until then there is no network.
 */
public class ConnectivityChecker {

    private static Context context;

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    public static boolean isAvailable() {
        if (context == null) {
            return false;
        }
        // A missing ConnectivityManager and the lack of an active network both count as no
        // network.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
