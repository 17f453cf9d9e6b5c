package com.evrovan.speech.a;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class c {
    /** Whether the active network is connected. */
    public static boolean a(ConnectivityManager connectivityManager) {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
