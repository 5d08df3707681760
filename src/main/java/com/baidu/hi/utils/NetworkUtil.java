/*
 * Answers questions about the device's current network through Android's ConnectivityManager,
 * TelephonyManager and WifiManager. Some checks read HiApplication.context themselves, while
 * others take a Context from the caller. The type lookup is layered: getNetType turns the active
 * network into a raw name such as WIFI or LTE, and getNetTypeName folds those names into a
 * generation such as 4G. getNetTypeCode then maps that to an integer for statistics reporting,
 * consulting HolyCardLogic along the way. The remaining methods return booleans or string codes,
 * falling back to fixed defaults when a Context or service is missing.
 */
package com.baidu.hi.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.logic.HolyCardLogic;

/**
 * 网络状态工具类
 */
public class NetworkUtil {
    /**
     * These labels are the strings getNetType and getNetTypeName return and getNetTypeCode
     * compares against, so changing one changes what those methods produce.
     */
    private static final String UNKNOWN = "UNKNOWN";
    private static final String UNAVAILABLE = "UNAVAILABLE";

    private static final String WIFI = "WIFI";

    private static final String NET = "NET";
    private static final String NET2G = "2G";
    private static final String NET3G = "3G";
    private static final String NET4G = "4G";

    private static final String WAP = "WAP";

    /**
     * <br> 功能简述:是否联网
     *
     * @return 是否连接
     */
    public static boolean isConnected() {
        // A null active network counts as disconnected.
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    /**
     * <br> 功能简述:当前数据连接是否为WiFi
     *
     * @return 是否WiFi
     */
    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // Matches on the type name string rather than the type constant; a connected network whose
        // name is anything other than WIFI returns false.
        return (info != null && info.isConnected()) && info.getTypeName().equals("WIFI");
    }

    /**
     * <br> 功能简述:移动网络是否可用
     *
     * @return 是否可用
     */
    public static boolean isNetworkAvailable() {
        // Looks only at the mobile network rather than the active one, and asks whether it is
        // available rather than connected, so it can return true while WiFi is the active network.
        Context context = HiApplication.context;
        ConnectivityManager cmr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        boolean result = false;
        if (cmr != null) {
            info = cmr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            result = info != null && info.isAvailable();
        }
        return result;
    }

    /**
     * <br> 功能简述:获取当前数据连接
     *
     * @return 数据连接网络状态
     */
    private static NetworkInfo getActiveNetworkInfo() {
        // Used by isConnected and isWifiConnected; returns null when the service is missing or no
        // network is active.
        Context context = HiApplication.context;
        ConnectivityManager cmr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = null;
        if (cmr != null) {
            info = cmr.getActiveNetworkInfo();
        }
        return info;
    }

    /**
     * 判断是否网络已连接（WiFi、2G、3G等均可）
     * @return 网络已连接true, 否则false
     */
    public static boolean isNetworkStateConnected() {
        boolean result = false;
        try{
            // Inside try so that any exception from the system service is logged and yields false
            // instead of propagating.
            ConnectivityManager cmr = (ConnectivityManager) HiApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cmr != null) {
                NetworkInfo info = cmr.getActiveNetworkInfo();
                // Requires both isConnected() and a state of CONNECTED before reporting true.
                if (info != null && info.isConnected() && info.getState() == NetworkInfo.State.CONNECTED) {
                    result = true;
                }
            }
        }catch (Exception e){
            LogUtil.e("NetworkUtil", "", e);
        }
        return result;
    }

    /**
     * <br> 功能简述: 网络是否已连接，未连接时提示
     *
     * @return 是否已连接
     */
    public static boolean checkConnectedWithToast() {
        boolean connected = true;
        if (!isConnected()) {
            // The toast appears only when offline, and the method then returns false.
            CommonUtils.showToast(R.string.chat_net_fail);
            connected = false;
        }
        return connected;
    }

    /**
     * 得到当前网络类型&子类型，主要给打点接口用
     */
    public static String getNetTypeAndSubtype(Context context){
        // "-1_-1" stands for no answer: a null context, a missing service or no active network all
        // give it.
        if(context == null){
            return "-1_-1";
        }
        ConnectivityManager cmr = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        if( cmr == null )
            return "-1_-1";

        NetworkInfo info = cmr.getActiveNetworkInfo();

        if( info != null ) {
            int type = info.getType();
            int subType = info.getSubtype();
            // Joins the raw Android constants; for example an LTE mobile link has TYPE_MOBILE 0
            // and NETWORK_TYPE_LTE 13, giving "0_13".
            return Integer.toString(type) + "_" + Integer.toString(subType);
        }
        return "-1_-1";
    }

    /**
     * WIFI标识符
     * @param context  上下文
     * @return 标识符 0：当前为WIFI连接 1：其他
     */
    public static String getWifiFlag(Context context) {
        // Defaults to "1" (not WiFi) whenever the context, the service or the active network is
        // missing.
        if (context == null) {
            return "1";
        }
        ConnectivityManager cmr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cmr == null) {
            return "1";
        }

        NetworkInfo info = cmr.getActiveNetworkInfo();

        if (info != null) {
            if(info.getType() == ConnectivityManager.TYPE_WIFI){
                return  "0";
            }
        }

        return "1";
    }

    /**
     * 获取SIM卡运营商代码，用来看是哪个运营商，默认返回"00000"
     */
    public static String getSimOperatorCode(Context context) {
        if(context != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if(telephonyManager != null){
                // The "00000" default applies only when the context or the service is null;
                // otherwise the service's own value is returned as is.
                return telephonyManager.getSimOperator();
            }
        }
        return "00000";
    }

    /**
     * 该方法仅供打点用的获得当前网络类型
     * @return int mNetType  0为断网，1为Wifi，2为2g，3为3g，4为4g，5为wap，6为net，7为免流量，-1为未知
     */
    public static int getNetTypeCode(Context context) {
        // -1 also remains the result for any name that matches no branch.
        int mNetType = -1;
        String netWorkName = getNetTypeName(context);
        // Order matters: UNAVAILABLE and WIFI are tested before the free-traffic status, so that
        // status overrides only the mobile, WAP, NET and UNKNOWN names. For example, a 3G link
        // with free status on gives 7, while WiFi with free status on still gives 1.
        if (UNAVAILABLE.equals(netWorkName)) {
            mNetType = 0;
        } else if (WIFI.equals(netWorkName)) {
            mNetType = 1;
        } else if (HolyCardLogic.getInstance().isFreeStatus()) {
            mNetType = 7; // 免流量类型
        } else if (NET2G.equals(netWorkName)) {
            mNetType = 2;
        } else if (NET3G.equals(netWorkName)) {
            mNetType = 3;
        } else if (NET4G.equals(netWorkName)) {
            mNetType = 4;
        } else if (WAP.equals(netWorkName)) {
            mNetType = 5;
        } else if (NET.equals(netWorkName)) {
            mNetType = 6;
        } else if (UNKNOWN.equals(netWorkName)) {
            mNetType = -1;
        }

        return mNetType;
    }

    /**
     * 得到当前网络类型，网络类型为"UNAVAILABLE", "NET", "WIFI", "2G", "3G", "4G", "WAP", "UNKNOWN"
     */
    public static String getNetTypeName(Context context) {
        String netTypeName;
        // getNetType yields one of its raw names, and the branches below fold them into
        // generations; for example HSPAP becomes 3G and LTE becomes 4G.
        String netType = getNetType(context);
        if (UNAVAILABLE.equals(netType)) {
            netTypeName = UNAVAILABLE;
        }  else if (NET.equals(netType)) {
            netTypeName = NET;
        } else if (WIFI.equals(netType)) {
            netTypeName = WIFI;
        } else if ("LTE".equals(netType)) {
            netTypeName = NET4G;

        } else if ("UMTS".equals(netType) || "EVDO0".equals(netType)
                || "EVDOA".equals(netType) || "EVDOB".equals(netType)
                || "HSDPA".equals(netType) || "HSPA".equals(netType)
                || "HSUPA".equals(netType) || "EHRPD".equals(netType)
                || "HSPAP".equals(netType)) {
            netTypeName = NET3G;
        } else if ("GPRS".equals(netType) || "CDMA".equals(netType)
                || "EDGE".equals(netType) || "IDEN".equals(netType)
                || "1xRTT".equals(netType)) {
            netTypeName = NET2G;
        } else if (!TextUtils.isEmpty(Proxy.getDefaultHost())) {
            netTypeName = WAP;

        } else {
            netTypeName = UNKNOWN;
        }
        return netTypeName;
    }

    /**
     * 仅用于问题上报，wifi下获取当前连接的SSID
     */
    public static String getWifiSsid(Context context) {
        try {
            // A null context throws here, and the catch turns that into an empty string.
            WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr == null) {
                return "";
            }

            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo == null) {
                return "";
            }

            String ssid = wifiInfo.getSSID();
            // Drops the first and last characters, so a quoted name "abc" comes back as abc. A
            // null SSID or one shorter than two characters makes this throw, and the catch then
            // returns an empty string.
            return ssid.substring(1, ssid.length() - 1);
        } catch (Exception e) {
            LogUtil.e("NetworkUtil", "getWifiNetName: ", e);
            return "";
        }
    }

    /**
     * 得到当前网络类型，网络类型为"UNAVAILABLE", "NET", "WIFI", "LTE","UMTS", "EVDO0", "EVDOA"
     * , "EVDOB", "HSDPA", "HSPA", "HSUPA", "EHRPD", "HSPAP", "GPRS", "CDMA", "EDGE", "IDEN", "1xRTT", "UNKNOWN"
     */
    public static String getNetType(Context context) {
        String netType;// 网络类型
        // context must not be null, because there is no null check here, unlike the other
        // Context-taking methods.
        ConnectivityManager cmr = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        if( cmr == null )
            return UNAVAILABLE;

        NetworkInfo info = cmr.getActiveNetworkInfo();

        // This returns UNAVAILABLE when there is no active network, or when it is not both
        // available and connected.
        if( info == null || !(info.isAvailable() && info.isConnected()) ) {
            return UNAVAILABLE;
        }
        // Ethernet reports as NET, and any type other than WiFi, Ethernet or mobile ends as
        // UNKNOWN.
        if( info.getType() == ConnectivityManager.TYPE_WIFI)// WIFI
            netType = WIFI;
        else if( info.getType() == ConnectivityManager.TYPE_ETHERNET)
            netType = NET;
        else if( info.getType() == ConnectivityManager.TYPE_MOBILE ) {

            // Maps each listed mobile subtype to the fixed name that getNetTypeName recognises.
            // Unlisted subtypes and NETWORK_TYPE_UNKNOWN both give UNKNOWN, which getNetTypeName
            // later treats as WAP or UNKNOWN.
            switch( info.getSubtype() ) {

                case TelephonyManager.NETWORK_TYPE_CDMA:
                    netType = "CDMA";
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    netType = "EDGE";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    netType = "EVDOA";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    netType = "EVDO0";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    netType = "EVDOB";
                    break;

                case TelephonyManager.NETWORK_TYPE_GPRS:
                    netType = "GPRS";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    netType = "HSDPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    netType = "HSPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    netType = "HSUPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    netType = "UMTS";
                    break;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    netType = "1xRTT";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    netType = "LTE";
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    netType = "EHRPD";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    netType = "HSPAP";
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    netType = "IDEN";
                    break;

                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    netType = UNKNOWN;
                    break;
                default:
                    netType = UNKNOWN;
                    break;
            }
        } else {
            netType = UNKNOWN;
        }
        return netType;
    }

    /**
     * <br> 功能简述: 网络是否可用
     *
     * @return 是否可用
     */
    public static boolean isNetworkConnected(Context context) {
        // Unlike isConnected, this checks only isAvailable, so an available network that is not
        // yet connected still counts as true.
        if(context == null) {
            return false;
        }
        ConnectivityManager cmr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        boolean result = false;
        if (cmr != null) {
            info = cmr.getActiveNetworkInfo();
            if (info == null) {
                // No active network means false even though the service exists; a missing service
                // also leaves result false.
                return false;
            }
            result = info.isAvailable();
        }
        return result;
    }
}
