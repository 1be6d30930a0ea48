/*
 * Reports whether an active network exists and is connected or connecting, returning false when
 * the system reports no active network.
 */
package com.bravelix.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class GlobalUtils {

    public static boolean hasInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network_info = cm.getActiveNetworkInfo();
        if (network_info == null)
            return false;

        return network_info.isConnectedOrConnecting();
    }
}
