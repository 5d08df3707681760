/*
 * Connects a PushChannel to MiPushClient. init registers with the app id and key, deinit
 * unregisters and ignores the given token, and setNotificationType and clearNotifications pass
 * straight to the client. Every client call sits in a try block, so exceptions, including one from
 * toString() on a null context, are logged and not thrown.
 */
package com.baidu.hi.net;

import android.content.Context;

import com.baidu.hi.utils.LogUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

class XiaomiPushManager implements PushChannel {
    private static final String appId = "com.baidu.hi.duenergy".
            contains("duenergy") ?
            "MI_APP_ID_DUENERGY_PLACEHOLDER" : "MI_APP_ID_PLACEHOLDER";
    private static final String appKey = "com.baidu.hi.duenergy".
            contains("duenergy") ?
            "MI_APP_KEY_DUENERGY_PLACEHOLDER" : "MI_APP_KEY_PLACEHOLDER";

    @Override
    public void init(Context context) {
        LogUtil.i("MIPushManager", "initMIPush context:" + context);
        registerPush(context, appId, appKey);
    }

    @Override
    public void deinit(Context context, String deviceToken) {
        LogUtil.i("MIPushManager", "deinitMIPush context:" + context);
        unregisterPush(context);
    }

    @Override
    public void setNotificationType(Context context, int type) {
        try {
            LogUtil.i("MIPushManager", "setNotificationType:" + context.toString() + " type:" + type);
            MiPushClient.setLocalNotificationType(context, type);
        } catch (Exception e) {
            LogUtil.e("MIPushManager", "setNotificationType", e);
        }
    }

    @Override
    public void clearNotifications(Context context) {
        try {
            LogUtil.i("MIPushManager", "clearNotification:" + context.toString());
            MiPushClient.clearNotification(context);
        } catch (Exception e) {
            LogUtil.e("MIPushManager", "clearNotification", e);
        }
    }

    private void registerPush(Context context, String appId, String appKey) {
        try {
            LogUtil.i("MIPushManager", "registerPush:" + context.toString() + ":" + appId);
            MiPushClient.registerPush(context, appId, appKey);
            // Each init sets the local notification type to 4 right after registering, the same
            // call setNotificationType makes with a caller's value. If registerPush throws, this
            // call is skipped too, because both share the try block.
            MiPushClient.setLocalNotificationType(context, 4);
        } catch (Exception e) {
            LogUtil.e("MIPushManager", "registerPush", e);
        }
    }

    private void unregisterPush(Context context) {
        try{
            LogUtil.i("MIPushManager", "unregisterPush:" + context.toString());
            MiPushClient.unregisterPush(context);
        }
        catch(Exception e) {
            LogUtil.e("MIPushManager","unregisterPush",e);
        }
    }
}
