// Stand-in for com.baidu.speech.utils.LogUtil of the speech SDK: writes to android.util.Log when the
// level set by setLogLevel reaches the call's (6 verbose, 5 debug, 4 info, 3 warn, 2 error; 0 none).
package com.baidu.speech.utils;

import android.util.Log;

public class LogUtil {

    private static volatile int sLevel = 0;

    public static void setLogLevel(int level) {
        sLevel = level;
    }

    public static void v(String tag, String msg) {
        if (sLevel >= 6) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (sLevel >= 5) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (sLevel >= 4) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (sLevel >= 3) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (sLevel >= 2) {
            Log.e(tag, msg);
        }
    }
}
