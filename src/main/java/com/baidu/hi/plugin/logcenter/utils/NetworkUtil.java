package com.baidu.hi.plugin.logcenter.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 日志上传前的网络判断。
 * Written by the utilities part (LogUtil → HiLogCenter → LogCenter needs it) with only the members
 * the files call; the owner of com.baidu.hi.plugin fills it.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * 是否连着 Wi-Fi
     */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkInWIFI(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
