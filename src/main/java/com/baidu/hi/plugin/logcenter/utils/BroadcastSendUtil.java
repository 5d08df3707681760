package com.baidu.hi.plugin.logcenter.utils;

import android.content.Context;
import android.content.Intent;

/**
 * 日志中心的广播只发给本应用。
 * Written by the utilities part (LogUtil → HiLogCenter → LogCenter needs it) with only the members
 * the files call; the owner of com.baidu.hi.plugin fills it.
 */
public final class BroadcastSendUtil {

    private BroadcastSendUtil() {
    }

    public static void sendBroadcast(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
