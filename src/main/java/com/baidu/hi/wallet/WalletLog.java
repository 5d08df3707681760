/*
 * Sends wallet log lines to LogUtil under the tag "wallet", at debug and error level.
 */
package com.baidu.hi.wallet;

import com.baidu.hi.utils.LogUtil;

public class WalletLog {

    private final static String TAG = "wallet";

    public static void logd(String msg) {
        LogUtil.D(TAG, msg);
    }

    public static void logError(String desc, Exception e) {
        LogUtil.E(TAG, desc, e);
    }

}
