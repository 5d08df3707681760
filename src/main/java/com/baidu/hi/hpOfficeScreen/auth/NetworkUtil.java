/*
 * Reports whether the device has an active network connection, using the system
 * ConnectivityManager.
 */
package com.baidu.hi.hpOfficeScreen.auth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.hi.hpOfficeScreen.WirelessScreenApplication;

public class NetworkUtil {
    /**
     * 判断网络是否连接
     */
    public static boolean isConnected() {
        NetworkInfo networkInfo = getNetworkInfo();
        // Returns false when there is no active network at all.
        return null != networkInfo && networkInfo.isConnected();
    }

    private static NetworkInfo getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) WirelessScreenApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
}
