package com.baidu.hi.net;

import com.baidu.hi.HiApplication;
import com.baidu.hi.utils.LogUtil;
import com.coloros.mcssdk.d.b;
import com.coloros.mcssdk.e.e;

import java.util.List;

/**
 * Only p acts: it hands registerId to HybridPushManager. Every other callback just logs its code.
 */
class OppoPushMessageReceiver implements b {
    @Override
    public void p(int code, String registerId) {
        LogUtil.i("OPPOPushMessageReceiver", "onRegister " + code + " " + registerId);
        // Uses HiApplication.context rather than a passed context, so that must be set before this
        // runs. registerId is forwarded without checking code.
        HybridPushManager.getInstance().onTokenReceived(HiApplication.context.getApplicationContext(), registerId);
    }

    @Override
    public void gb(int code) {
        LogUtil.i("OPPOPushMessageReceiver", "onUnRegister " + code);
    }

    @Override
    public void f(int code, List<e> list) {
        LogUtil.i("OPPOPushMessageReceiver", "onGetAliases " + code);
    }

    @Override
    public void g(int code, List<e> list) {
        LogUtil.i("OPPOPushMessageReceiver", "onSetAliases " + code);
    }

    @Override
    public void h(int code, List<e> list) {
        LogUtil.i("OPPOPushMessageReceiver", "onUnsetAliases " + code);
    }

    @Override
    public void i(int code, List<e> list) {
        LogUtil.i("OPPOPushMessageReceiver", "onSetUserAccounts " + code);
    }

    @Override
    public void j(int code, List<e> list) {
        LogUtil.i("OPPOPushMessageReceiver", "onUnsetUserAccounts " + code);
    }

    @Override
    public void k(int code, List<e> list) {
        LogUtil.i("OPPOPushMessageReceiver", "onGetUserAccounts " + code);
    }

    @Override
    public void l(int code, List<e> list) {
        LogUtil.i("OPPOPushMessageReceiver", "onSetTags " + code);
    }

    @Override
    public void m(int code, List<e> list) {
        LogUtil.i("OPPOPushMessageReceiver", "onUnsetTags " + code);
    }

    @Override
    public void n(int code, List<e> list) {
        LogUtil.i("OPPOPushMessageReceiver", "onGetTags " + code);
    }

    @Override
    public void D(int code, int status) {
        LogUtil.i("OPPOPushMessageReceiver", "onGetPushStatus " + code + " " + status);
    }

    @Override
    public void q(int code, String status) {
        LogUtil.i("OPPOPushMessageReceiver", "onSetPushTime " + code + " " + status);
    }

    @Override
    public void E(int code, int status) {
        LogUtil.i("OPPOPushMessageReceiver", "onGetNotificationStatus " + code + " " + status);
    }
}
