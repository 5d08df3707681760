/*
 * Receives callbacks from the com.coloros.mcssdk push SDK. Only onRegister acts: it hands the
 * registration id to HybridPushManager as the device token, using the application context taken
 * from HiApplication.context. Every other callback, whether for unregistering, aliases, user
 * accounts, tags, push status, push time or notification status, only logs its result code. The
 * lists of subscribe results are never read.
 */
package com.baidu.hi.net;

import com.baidu.hi.HiApplication;
import com.baidu.hi.utils.LogUtil;
import com.coloros.mcssdk.callback.PushCallback;
import com.coloros.mcssdk.mode.SubscribeResult;

import java.util.List;

class OppoPushMessageReceiver implements PushCallback {
    @Override
    public void onRegister(int code, String registerId) {
        LogUtil.i("OPPOPushMessageReceiver", "onRegister " + code + " " + registerId);
        // The id is forwarded whatever the result code is, including a null id;
        // HiApplication.context must already be set, or this throws NullPointerException.
        HybridPushManager.getInstance().onTokenReceived(HiApplication.context.getApplicationContext(), registerId);
    }

    @Override
    public void onUnRegister(int code) {
        // Unregistering only logs; nothing here changes the token held by HybridPushManager.
        LogUtil.i("OPPOPushMessageReceiver", "onUnRegister " + code);
    }

    @Override
    public void onGetAliases(int code, List<SubscribeResult> list) {
        LogUtil.i("OPPOPushMessageReceiver", "onGetAliases " + code);
    }

    @Override
    public void onSetAliases(int code, List<SubscribeResult> list) {
        LogUtil.i("OPPOPushMessageReceiver", "onSetAliases " + code);
    }

    @Override
    public void onUnsetAliases(int code, List<SubscribeResult> list) {
        LogUtil.i("OPPOPushMessageReceiver", "onUnsetAliases " + code);
    }

    @Override
    public void onSetUserAccounts(int code, List<SubscribeResult> list) {
        LogUtil.i("OPPOPushMessageReceiver", "onSetUserAccounts " + code);
    }

    @Override
    public void onUnsetUserAccounts(int code, List<SubscribeResult> list) {
        LogUtil.i("OPPOPushMessageReceiver", "onUnsetUserAccounts " + code);
    }

    @Override
    public void onGetUserAccounts(int code, List<SubscribeResult> list) {
        LogUtil.i("OPPOPushMessageReceiver", "onGetUserAccounts " + code);
    }

    @Override
    public void onSetTags(int code, List<SubscribeResult> list) {
        LogUtil.i("OPPOPushMessageReceiver", "onSetTags " + code);
    }

    @Override
    public void onUnsetTags(int code, List<SubscribeResult> list) {
        LogUtil.i("OPPOPushMessageReceiver", "onUnsetTags " + code);
    }

    @Override
    public void onGetTags(int code, List<SubscribeResult> list) {
        LogUtil.i("OPPOPushMessageReceiver", "onGetTags " + code);
    }

    @Override
    public void onGetPushStatus(int code, int status) {
        LogUtil.i("OPPOPushMessageReceiver", "onGetPushStatus " + code + " " + status);
    }

    @Override
    public void onSetPushTime(int code, String status) {
        LogUtil.i("OPPOPushMessageReceiver", "onSetPushTime " + code + " " + status);
    }

    @Override
    public void onGetNotificationStatus(int code, int status) {
        LogUtil.i("OPPOPushMessageReceiver", "onGetNotificationStatus " + code + " " + status);
    }
}
