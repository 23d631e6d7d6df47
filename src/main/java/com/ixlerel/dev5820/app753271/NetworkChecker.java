package com.ixlerel.dev5820.app753271;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected.
 */
final class NetworkChecker {
    private static Context context;

    private NetworkChecker() {
    }

    static void init(Context context) {
        NetworkChecker.context = context.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
