/*
 * Passes info and debug messages, tag and text unchanged, to LogUtil.
 */
package com.baidu.hi.receipt;

import com.baidu.hi.utils.LogUtil;

public class ReceiptLogger {
    public static void I(String tag, String msg) {
        LogUtil.I(tag, msg);
    }

    public static void D(String tag, String msg) {
        LogUtil.D(tag, msg);
    }
}
