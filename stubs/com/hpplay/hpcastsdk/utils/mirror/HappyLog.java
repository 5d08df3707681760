// Stand-in for com.hpplay.hpcastsdk.utils.mirror.HappyLog, of the screen-cast SDK: its log,
// handed on to android.util.Log.
package com.hpplay.hpcastsdk.utils.mirror;

import android.util.Log;

public class HappyLog {
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
