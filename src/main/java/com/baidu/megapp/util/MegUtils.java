package com.baidu.megapp.util;

import com.baidu.megapp.pm.ISignatureVerify;

/**
 * Settings of the plugin loader, and the times of the phases of the latest plugin call (for the
 * call-speed log): when the call started, and how long the framework's logic, the plugin's
 * environment, the plugin's start and the system took.
 */
public class MegUtils {

    private static volatile boolean debug = false;
    private static volatile boolean logDebug = false;
    private static volatile boolean callPluginSpeedDebug = false;
    private static volatile ISignatureVerify signatureVerify;

    public static long sCallPluginSpeedTime;
    public static long sApsLogicTime;
    public static long sPluginEnvInitTime;
    public static long sPluginLoadInitTime;
    public static long sApsSystemTime;

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    /** Whether the loader's own log (LogUtils) is written too. */
    public static boolean isLogDebug() {
        return logDebug;
    }

    public static void setLogDebug(boolean isLogDebug) {
        logDebug = isLogDebug;
    }

    /** Whether the phases of each plugin call are timed and logged. */
    public static boolean isCallPluginSpeedDebug() {
        return callPluginSpeedDebug;
    }

    public static void setCallPluginSpeedDebug(boolean isSpeedDebug) {
        callPluginSpeedDebug = isSpeedDebug;
    }

    /** The host's check of a plugin APK's signature, asked by the installer (null: none given). */
    public static ISignatureVerify getSignatureVerify() {
        return signatureVerify;
    }

    public static void setSignatureVerify(ISignatureVerify verify) {
        signatureVerify = verify;
    }

    /** Forgets the times of the last call, before the next one is timed. */
    public static void clearSpeedData() {
        sCallPluginSpeedTime = 0;
        sApsLogicTime = 0;
        sPluginEnvInitTime = 0;
        sPluginLoadInitTime = 0;
        sApsSystemTime = 0;
    }
}
