/*
 * Caches, per network type, the server address of the last successful login in shared preferences,
 * under keys "ip_" and "port_" followed by the type. It also keeps the current login's account and
 * token in static fields. start records the network type and a start time; prepare then uses that
 * type to fill a cached address into the login info. finish stores the connected address and reset
 * drops it, both under the type current at that moment. Calling prepare before start uses an empty
 * type, so the keys become plain "ip_" and "port_".
 */
package com.baidu.hi.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.push.hicore.local.LocalLoginInfo;

/**
 * 登录优化：记住每种网络下上次登录成功的服务器地址，下次登录直接连它；同时记下本次登录的账号和凭据。
 */
public class LoginOpt {

    private static final String TAG = "LoginOpt";
    static final String PREFS = "login_opt";
    private static final String KEY_IP = "ip_";
    private static final String KEY_PORT = "port_";

    /**
     * 最近一次 {@link #start(String)} 的网络类型；未开始时为空串
     */
    private static volatile String netType = "";
    /**
     * Elapsed-realtime milliseconds of the last start, used only for the duration in finish's log
     * line.
     */
    private static volatile long startTime;
    private static volatile String loginName;
    private static volatile String authString;

    /**
     * 开始一次登录计时
     *
     * @param networkType 当前网络类型，作为服务器地址缓存的键
     */
    public void start(String networkType) {
        netType = networkType == null ? "" : networkType;
        startTime = SystemClock.elapsedRealtime();
    }

    private static SharedPreferences prefs() {
        Context context = HiApplication.context;
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * 记下账号和凭据，并把当前网络下缓存的服务器地址填进 info（没有缓存时不改 info 的地址）
     */
    public static void prepare(LocalLoginInfo info) {
        if (info == null) {
            return;
        }
        // The account and token are recorded even when preferences turn out to be unavailable
        // below.
        loginName = info.account;
        authString = info.hitoken;
        SharedPreferences sp = prefs();
        if (sp == null) {
            return;
        }
        String ip = sp.getString(KEY_IP + netType, null);
        // A port of 0 means nothing is stored; the cache is applied only when both an address and
        // a positive port exist.
        int port = sp.getInt(KEY_PORT + netType, 0);
        if (!TextUtils.isEmpty(ip) && port > 0) {
            info.cacheIp = ip;
            info.cachePort = port;
        }
    }

    /**
     * 登录成功：缓存本次连上的服务器地址
     */
    public static void finish(String ip, Integer port) {
        LogUtil.i(TAG, "login finished in " + (SystemClock.elapsedRealtime() - startTime) + "ms via " + ip + ":" + port);
        SharedPreferences sp = prefs();
        // port == null is tested before port <= 0 because unboxing a null Integer would throw.
        if (sp == null || TextUtils.isEmpty(ip) || port == null || port <= 0) {
            return;
        }
        sp.edit().putString(KEY_IP + netType, ip).putInt(KEY_PORT + netType, port).apply();
    }

    /**
     * 登录失败：丢掉当前网络下缓存的服务器地址
     */
    public static void reset() {
        SharedPreferences sp = prefs();
        if (sp != null) {
            sp.edit().remove(KEY_IP + netType).remove(KEY_PORT + netType).apply();
        }
    }

    /**
     * 当前网络下是否有缓存的服务器地址
     */
    public static boolean isEnabled() {
        SharedPreferences sp = prefs();
        // Checks only the address key, not the port.
        return sp != null && !TextUtils.isEmpty(sp.getString(KEY_IP + netType, null));
    }

    public static String getLoginName() {
        return loginName;
    }

    public static String getAuthString() {
        return authString;
    }
}
