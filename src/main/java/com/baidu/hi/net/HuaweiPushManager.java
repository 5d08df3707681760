/*
 * Connects a PushChannel to the Huawei push SDK: init asks the SDK for a token and deinit
 * deregisters a given token, while setting the notification type and clearing notifications do
 * nothing. Each SDK call is wrapped so that any exception is logged rather than thrown.
 */
package com.baidu.hi.net;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.hi.utils.LogUtil;
import com.huawei.android.pushagent.api.PushManager;

/**
 * 华为推送服务管理器：
 *      1、华为推送服务初始化，init()
 *      2、注销华为推送服务，deinit()
 */
class HuaweiPushManager implements PushChannel {

    @Override
    public void init(Context context) {
        LogUtil.i("HWPushManager", "initHWPusher context:" + context);
        requestToken(context);
    }

    @Override
    public void deinit(Context context, String deviceToken) {
        LogUtil.i("HWPushManager","deinitHWPusher context:" + context);
        deRequestToken(context, deviceToken);
    }

    @Override
    public void setNotificationType(Context context, int type) {}

    @Override
    public void clearNotifications(Context context) {}

    private void requestToken(Context context) {
        try {
            // context.toString() sits inside the try, so a null context is logged as an error
            // rather than thrown.
            LogUtil.i("HWPushManager", "requestToken context:" + context.toString());
            PushManager.requestToken(context);
        } catch (Exception e) {
            LogUtil.e("HWPushManager", "requstToken", e);
        }
    }

    private void deRequestToken(Context context, String deviceToken) {
        try {
            LogUtil.i("HWPushManager", "deRequestToken context:" + context.toString() + " token:" + deviceToken);
            // A null or empty token skips deregistration, so only the log entry is written.
            if (!TextUtils.isEmpty(deviceToken)) {
                PushManager.deregisterToken(context, deviceToken);
            }
        } catch (Exception e) {
            LogUtil.e("HWPushManager", "deRequestToken", e);
        }
    }
}
