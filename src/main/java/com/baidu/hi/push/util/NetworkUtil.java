/*
 * Names the active network for reporting: "wifi" for Wi-Fi, otherwise the connection's extra info,
 * and "unknown" when there is no context, no active network or no extra info.
 */
package com.baidu.hi.push.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

public class NetworkUtil {

    /**
     * 获取网络类型
     * @param context 上下文
     * @return 网络类型
     */
    public static String getNetworkType(Context context) {
        String netType = null;
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    netType = "wifi";
                } else {
                    // For non-Wi-Fi networks the extra info may be null, which becomes "unknown"
                    // below.
                    netType = networkInfo.getExtraInfo();
                }
            }
        }

        if (netType == null) {
            netType = "unknown";
        }

        // Lowercased with the device's default locale.
        return netType.toLowerCase(Locale.getDefault());
    }
}
