/*
 * Static info, debug and error logging helpers that pass each tag and message straight to
 * LogUtil's matching methods.
 */
package com.baidu.hi.audio;

import com.baidu.hi.utils.LogUtil;

public class AudioLogger {

    public static void i(String tag, String msg){
        LogUtil.I(tag, msg);
    }

    public static void d(String tag, String msg) {
        LogUtil.D(tag, msg);
    }

    public static void e(String tag, String msg) {
        LogUtil.E(tag, msg);
    }

}
