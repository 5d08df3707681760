/*
 * Passes hicore event callbacks on to the service's remote listeners. notify forwards incoming
 * packets and onError forwards error replies, both under callbackLock within a RemoteCallbackList
 * broadcast. The exception is error code 1000005, which is taken as the heartbeat ack and passed
 * to KeepAliveManager instead. DNS lookups are only logged, and the network type is answered from
 * NetworkUtil.
 */
package com.baidu.hi.push.hicore.a;

import android.os.RemoteException;

import com.baidu.hi.hicore.IEvtCallback;
import com.baidu.hi.hicore.risk_params;
import com.baidu.hi.push.hicore.CoreService;
import com.baidu.hi.push.hicore.KeepAliveManager;
import com.baidu.hi.push.util.NetworkUtil;
import com.baidu.hi.utils.LogUtil;

public class NotifyCallback extends IEvtCallback {

    private CoreService coreService = null;

    private KeepAliveManager keepAliveManager = null;

    public NotifyCallback(CoreService service, KeepAliveManager manager) {
        coreService = service;
        keepAliveManager = manager;
    }

    @Override
    public void notify(byte[] evt_buf, int buflen, long logid) {
        // Without a service there is no listener list, so the event is logged with its logid and
        // dropped.
        if (coreService == null) {
            LogUtil.e("HiCoreNotifyCallback", "LOGID::notifyEvent: service is null. " + logid);
            return;
        }
        LogUtil.d("HiCoreNotifyCallback", "LOGID::notifyEvent: " + logid);
        coreService.callbackLock.lock();
        int cnt = coreService.callbacks.beginBroadcast();
        // With no listeners, the broadcast is closed and the lock released before returning, which
        // keeps begin and finish paired.
        if (cnt == 0) {
            coreService.callbacks.finishBroadcast();
            coreService.callbackLock.unlock();
            coreService.callbacks.onCallbackDied(null);
            return;
        }
        // A RemoteException from one listener skips only that listener.
        for (int i = 0; i < cnt; i++) {
            try {
                coreService.callbacks.getBroadcastItem(i).onPacketReceived(evt_buf, buflen, logid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        coreService.callbacks.finishBroadcast();
        coreService.callbackLock.unlock();
    }

    @Override
    public void onError(long err, int cmd, byte[] reqbuf, int buflen) {
        if (coreService == null) {
            LogUtil.e("HiCoreNotifyCallback", "notifyEventError: service is null ");
            return;
        }

        LogUtil.d("HiCoreNotifyCallback", "notifyEventError: err = " + err);
        //heart beat ack
        if (err == 1000005) {
            LogUtil.d("HiCoreNotifyCallback", "Received Keep Alive from hicore");
            keepAliveManager.onKeepAliveAck();
            return;
        }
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
                coreService.callbacks.getBroadcastItem(i).onMessageReceived(err, cmd, reqbuf, buflen);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        coreService.callbacks.finishBroadcast();
        coreService.callbackLock.unlock();
    }

    /**
     * Risk parameter requests get no answer from this class.
     */
    @Override
    public void onRiskInfoRequired(risk_params paras) {
    }

    @Override
    public void onDnsLookup(byte[] hostname, int ipsSize, int dnsHandle) {
        // Only logs. The hostname bytes are decoded with the platform default charset, and ipsSize
        // is not used.
        LogUtil.d("HiCoreNotifyCallback", "onDnsLookup:ip=" + (new String(hostname)) + " tag=" + dnsHandle);
    }

    @Override
    public String onApnInfo() {
        // With no service, a null context is passed to NetworkUtil; the result goes back to hicore
        // as the APN type.
        String result = NetworkUtil.getNetworkType((coreService != null) ? coreService.getApplicationContext() : null);
        LogUtil.d("HiCoreNotifyCallback", "onApnInfo:apnType=" + result);
        return result;
    }
}
