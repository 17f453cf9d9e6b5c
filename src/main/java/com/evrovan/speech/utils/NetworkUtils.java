/*
 * Reports whether the device has an active network that is connected; having no active network
 * counts as not connected.
 */
package com.evrovan.speech.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    /** Whether the active network is connected. */
    public static boolean isConnected(ConnectivityManager connectivityManager) {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
