/*
 * Reads the active network from the connectivity service and reduces it to 0, 1 or 2, so callers
 * can log or branch on it as a plain int.
 */
package com.ixvotec.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {
    /**
     * The connected network: 0 none, 1 Wi-Fi, 2 any other connected network.
     */
    public static int getNetworkState(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network instead of throwing.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if(info == null || !info.isConnected()){
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }
}
