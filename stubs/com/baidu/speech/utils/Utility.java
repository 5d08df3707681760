// Stand-in for com.baidu.speech.utils.Utility of the speech SDK: small device checks.
package com.baidu.speech.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.File;

public class Utility {

    public static boolean checkDirExists(String path) {
        return path != null && new File(path).isDirectory();
    }

    public static boolean isUsingWifi(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** "Android&" + model + "&" + release + "&" + API level. */
    public static String generatePlatformString() {
        return "Android&" + Build.MODEL + "&" + Build.VERSION.RELEASE + "&" + Build.VERSION.SDK_INT;
    }
}
