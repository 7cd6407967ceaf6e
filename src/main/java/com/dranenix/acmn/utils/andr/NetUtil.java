/*
 * Reports connectivity from the system ConnectivityManager; a missing manager or no active network
 * counts as offline.
 */
package com.dranenix.acmn.utils.andr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dranenix.acmn.abs.VLib;

public class NetUtil {
    private NetUtil() {
    }

    /**
     * Whether the active network is connected (needs ACCESS_NETWORK_STATE).
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) VLib.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        // This is null when no network is active.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
