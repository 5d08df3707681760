// Stand-in for com.baidu.browser.core.util.BdLog, the web engine's log: writes to android.util.Log.
package com.baidu.browser.core.util;

import android.util.Log;

public final class BdLog {
    private BdLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
