/*
 * Reads the active network from ConnectivityManager and maps it to one of five kinds. Both public
 * methods go through getActiveNetworkInfo, so a null context or an absent service gives the same
 * result as having no connection. Wi-Fi is chosen first. Mobile networks are then sorted by
 * subtype, and anything else is unknown.
 */
package com.baidu.hi.file.bos.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Kind of network the device is on, used to choose retry policies and part counts of BOS
 * transfers.
 */
public class BOSNetworkTypeUtil {

    public enum NETWORK_TYPE {
        TYPE_WIFI,
        TYPE_4G,
        TYPE_3G,
        TYPE_2G,
        TYPE_UNKNOWN
    }

    /**
     * False when there is no context, no connectivity service, or no active network, as well as
     * when the active network is not connected.
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * No connection, or a mobile network of a subtype not listed, gives TYPE_UNKNOWN.
     */
    public static NETWORK_TYPE getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return NETWORK_TYPE.TYPE_UNKNOWN;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_TYPE.TYPE_WIFI;
        }
        // A connected network that is neither Wi-Fi nor mobile, such as Ethernet, is reported as
        // TYPE_UNKNOWN, not as a fast network.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NETWORK_TYPE.TYPE_UNKNOWN;
        }
        // Maps the standard TelephonyManager subtypes into generations. For example, HSPA gives
        // TYPE_3G and EDGE gives TYPE_2G.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NETWORK_TYPE.TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NETWORK_TYPE.TYPE_3G;
            // LTE is the only subtype mapped to TYPE_4G. Subtypes not listed here, including newer
            // ones, fall to the default case.
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NETWORK_TYPE.TYPE_4G;
            default:
                return NETWORK_TYPE.TYPE_UNKNOWN;
        }
    }

    /**
     * Returns null rather than throwing when the context or the service is missing, and callers
     * treat null as not connected.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
