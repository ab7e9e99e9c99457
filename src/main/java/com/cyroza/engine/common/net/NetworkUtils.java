/*
 * Classifies the active network into a small code. The two boolean helpers only compare that code,
 * so every call queries ConnectivityManager again.
 */
package com.cyroza.engine.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    /**
     * 0 no connection, 1 Wi-Fi, 2 mobile data, 3 any other network.
     */
    public static int getConnectionType(Context context) {
        if (context == null) {
            return 0;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but is not yet connected, for example one still connecting, counts
        // as no connection.
        if (network == null || !network.isConnected()) {
            return 0;
        }
        switch (network.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            case ConnectivityManager.TYPE_MOBILE:
                return 2;
            // Any other network type, such as Ethernet, maps to 3.
            default:
                return 3;
        }
    }

    public static boolean isWifiConnected(Context context) {
        return getConnectionType(context) == 1;
    }

    public static boolean isMobileConnected(Context context) {
        return getConnectionType(context) == 2;
    }
}
