/*
 * Holds shared static helpers: dp-to-pixel conversion, a blocking HTTP reachability probe, and
 * posting work to the UI thread through the application instance.
 */
package com.baidu.hi.hpOfficeScreen.auth;

import android.content.Context;
import android.support.annotation.WorkerThread;

import com.baidu.hi.hpOfficeScreen.WirelessScreenApplication;

import java.net.HttpURLConnection;
import java.net.URL;

public class CommonUtil {

    /** The address whose answer tells that the intranet is reachable (a setting; tests point it at this machine). */
    public static String reachabilityUrl = "http://intranet.example";

    public static int dpToPx(Context context, float dipValue) {
        // Adding 0.5 before the cast rounds to the nearest pixel. For example, at density 1.5, 3dp
        // gives 4.5 + 0.5 = 5.0, which is 5 px.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    @WorkerThread
    public static boolean isServerReachable() {
        // Any failure leaves this false: a timeout, a bad URL or an I/O error.
        boolean isReachable = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(reachabilityUrl).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            // Only a 200 counts as reachable. Redirects and other 2xx codes return false.
            isReachable = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            // The connection is released whether or not the probe succeeded.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return isReachable;
    }

    public static void runOnUiThread(Runnable runnable) {
        WirelessScreenApplication.getInstance().runOnUiThread(runnable);
    }
}
