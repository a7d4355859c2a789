/*
 * Reports whether the active network is connected, using an application context that init stores
 * once so callers need not pass one.
 */
package com.elreza.animewallpaper1;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityUtils {
    private static Context appContext;

    static void init(Context context) {
        // The application context is kept instead of the one passed in, so the static field holds
        // no Activity or Service.
        appContext = context.getApplicationContext();
    }

    /**
     * True when the active network is connected; false before init has been given a context.
     */
    public static boolean isConnected() {
        if(appContext == null) return false;
        ConnectivityManager manager = (ConnectivityManager)
                appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, and that reads as not
        // connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
