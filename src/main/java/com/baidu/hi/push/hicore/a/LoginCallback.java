/*
 * Receives login state changes from hicore and stores them in LoginStateHolder. It then sends them
 * to every registered remote listener and drives KeepAliveManager: a logged-in state starts the
 * heartbeat loop, and an offline or unlogin state stops it.
 */
package com.baidu.hi.push.hicore.a;

import android.os.RemoteException;

import com.baidu.hi.hicore.ILoginCallback;
import com.baidu.hi.hicore.LoginResult_T;
import com.baidu.hi.hicore.LoginState_T;
import com.baidu.hi.push.hicore.CoreService;
import com.baidu.hi.push.hicore.KeepAliveManager;
import com.baidu.hi.push.hicore.LoginStateHolder;
import com.baidu.hi.push.hicore.local.LocalLoginResult;
import com.baidu.hi.push.hicore.local.LocalLoginState;
import com.baidu.hi.utils.LogUtil;

public class LoginCallback extends ILoginCallback {

    private CoreService coreService = null;

    private KeepAliveManager keepAliveManager = null;

    public LoginCallback(CoreService service, KeepAliveManager manager) {
        coreService = service;
        keepAliveManager = manager;
    }

    public void broadcastState(LocalLoginState state, long err, LocalLoginResult rst) {
        // callbackLock serialises broadcasts, since a RemoteCallbackList allows only one
        // beginBroadcast at a time. Every exit path calls finishBroadcast and then unlocks.
        coreService.callbackLock.lock();
        int cnt = coreService.callbacks.beginBroadcast();
        if (cnt == 0) {
            coreService.callbacks.finishBroadcast();
            coreService.callbackLock.unlock();
            coreService.callbacks.onCallbackDied(null);
            return;
        }
        for (int i = 0; i < cnt; i++) {
            try {
                coreService.callbacks.getBroadcastItem(i).onLoginStateChanged(state, err, rst);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        coreService.callbacks.finishBroadcast();
        coreService.callbackLock.unlock();
    }

    @Override
    public void notify(LoginState_T state, long err, LoginResult_T res) {
        if (coreService == null) {
            LogUtil.e("HiCoreStateCallback", "notifyState: service is null ");
            return;
        }
        LogUtil.d("HiCoreStateCallback", "notifyState:state:" + state + " error:" + err);
        LocalLoginState localState = new LocalLoginState(state);
        LocalLoginResult rst = null;
        if (res != null) {
            rst = new LocalLoginResult(res);
        }
        LoginStateHolder.getInstance().setLoginStatus(localState, err, rst);
        broadcastState(localState, err, rst);
        // Clears detail.status on the stored result after the listeners have received it, so later
        // readers of the holder see 0.
        if (null != LoginStateHolder.getInstance().getLoginResult() && null != LoginStateHolder.getInstance().getLoginResult().detail) {
            LoginStateHolder.getInstance().getLoginResult().detail.status = 0;
        }
        // Stored before the start or stop call so the next wakeup checks the new state. Any other
        // state leaves the alarms running.
        keepAliveManager.setLoginState(state);
        if (state == LoginState_T.LS_LOGGEDIN) {
            keepAliveManager.startKeepAlive();
        } else if (state == LoginState_T.LS_OFFLINE || state == LoginState_T.LS_UNLOGIN) {
            keepAliveManager.stopKeepAlive();
        }
    }
}
