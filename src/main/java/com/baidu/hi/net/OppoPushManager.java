/*
 * Connects a PushChannel to the com.coloros.mcssdk push SDK, acting only on devices where the SDK
 * reports push support; elsewhere init and deinit do nothing. init registers with the application
 * context and an OppoPushMessageReceiver, whose onRegister passes the registration id on. deinit
 * unregisters and ignores the token it is given. SDK exceptions are not caught here.
 */
package com.baidu.hi.net;

import android.content.Context;

import com.baidu.hi.utils.LogUtil;
import com.coloros.mcssdk.PushManager;

public class OppoPushManager implements PushChannel {
    private static final String appId = "com.baidu.hi.duenergy".
            contains("duenergy") ?
            "OPPO_APP_KEY_DUENERGY_PLACEHOLDER" : "OPPO_APP_KEY_PLACEHOLDER";
    private static final String appKey = "com.baidu.hi.duenergy".
            contains("duenergy") ?
            "OPPO_APP_SECRET_DUENERGY_PLACEHOLDER" : "OPPO_APP_SECRET_PLACEHOLDER";

    @Override
    public void init(Context context) {
        //调用sdk注册接口
        if (PushManager.isSupportPush(context)) {
            LogUtil.i("OPPOPushManager", "initOPPOPusher context:" + context);
            PushManager pushManager = PushManager.getInstance();
            pushManager.register(context.getApplicationContext(), appId, appKey, new OppoPushMessageReceiver());
        }

    }

    @Override
    public void deinit(Context context, String deviceToken) {
        if (PushManager.isSupportPush(context)) {
            LogUtil.i("OPPOPushManager","deinitOPPOPusher context:" + context);
            PushManager.getInstance().unRegister();
        }
    }


    @Override
    public void setNotificationType(Context context, int type) {
    }

    @Override
    public void clearNotifications(Context context) {
    }
}
