/*
 * Hosts the chat core in a bound, sticky service. onCreate builds the HiCoreManager, then the
 * KeepAliveManager that wraps it, then initializes the manager with both and the shared host
 * replacement table. The binder forwards each call from the app to one of the two managers.
 * Callbacks registered through it go into a RemoteCallbackList meant for broadcasts under
 * callbackLock. onDestroy tears things down in reverse: keep-alive first, then the core, then the
 * callback list.
 */
package com.baidu.hi.push.hicore;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;

import com.baidu.hi.push.hicore.ipc.CoreCallback;
import com.baidu.hi.push.hicore.ipc.CoreService2;
import com.baidu.hi.push.hicore.local.LocalLoginInfo;
import com.baidu.hi.utils.HostReplacement;
import com.baidu.hi.utils.LogUtil;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs the chat core: one HiCoreManager and its KeepAliveManager. The app binds to it and talks
 * through CoreService2; the core's events go back to every registered CoreCallback.
 */
public class CoreService extends Service {

    /**
     * Serializes broadcasts to callbacks: RemoteCallbackList allows one broadcast at a time.
     */
    public final Lock callbackLock = new ReentrantLock();

    public final RemoteCallbackList<CoreCallback> callbacks = new RemoteCallbackList<>();

    private HiCoreManager hiCoreManager;
    private KeepAliveManager keepAliveManager;
    /**
     * Passed to the core through init; unsubscribe updates it in place before the core is rebuilt.
     */
    private final HostReplacement hostReplacement = new HostReplacement();

    private final CoreService2.CoreServiceStub binder = new CoreService2.CoreServiceStub() {
        @Override
        public void registerCallback(CoreCallback callback) {
            // A null callback is ignored rather than being handed to the callback list.
            if (callback != null) {
                callbacks.register(callback);
            }
        }

        @Override
        public void unregisterCallback(CoreCallback callback) {
            if (callback != null) {
                callbacks.unregister(callback);
            }
        }

        @Override
        public void autoLogin(LocalLoginInfo info) {
            LogUtil.d("CoreService", "autoLogin");
            // hiCoreManager is assigned in onCreate, which the platform runs before onBind hands
            // out this binder.
            hiCoreManager.login(info);
        }

        @Override
        public void logout() {
            hiCoreManager.logout();
        }

        @Override
        public boolean sendPacket(String request, int destType, long logId, long sendTime) {
            return hiCoreManager.sendMessage(request, destType, logId);
        }

        @Override
        public void subscribe(String userStatus) {
            keepAliveManager.restartKeepAlive(userStatus);
        }

        @Override
        public void bindAccount(String bduss, long bid) {
            hiCoreManager.loginPublicAccount(bduss, bid);
        }

        @Override
        public int transceive(byte[] input, byte[] output, int inputLength, int outputLength) {
            return hiCoreManager.encryptOrDecrypt(input, output, 0, outputLength);
        }

        @Override
        public long queryTimestamp(String userCode) {
            return hiCoreManager.relocateIp(userCode);
        }

        @Override
        public String getSessionId() {
            return hiCoreManager.getConnectionStat();
        }

        @Override
        public void unsubscribe(String content) {
            // The session config is built from the replacement table, so the session is built
            // again with the new table.
            hostReplacement.parseHostResponse(content);
            // deinit has to come before init so that the old session is gone before a new one is
            // built from the updated table; the same keepAliveManager is reused.
            hiCoreManager.deinit();
            hiCoreManager.init(CoreService.this, keepAliveManager, hostReplacement);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d("CoreService", "onCreate");
        hiCoreManager = new HiCoreManager();
        keepAliveManager = new KeepAliveManager(this, hiCoreManager);
        hiCoreManager.init(this, keepAliveManager, hostReplacement);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read, so a null intent on restart does no harm.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        LogUtil.d("CoreService", "onDestroy");
        // Keep-alive is stopped first, while the core it drives is still initialized.
        keepAliveManager.stopKeepAlive();
        keepAliveManager.onDestroy();
        hiCoreManager.deinit();
        // kill unregisters every callback and makes later register calls fail, so the list cannot
        // be used again after this.
        callbacks.kill();
        super.onDestroy();
    }
}
