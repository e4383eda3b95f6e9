/*
 * Reports whether the device has a connected active network, as seen by the system
 * ConnectivityManager.
 */
package com.sytavel.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network availability check.
 */
public class InternetConnection {

    public static boolean checkInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // False both when no network is active and when the active one is still connecting.
        return info != null && info.isConnected();
    }
}
