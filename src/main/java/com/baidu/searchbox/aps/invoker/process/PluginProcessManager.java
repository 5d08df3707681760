/*
 * Process-wide singleton that binds the current process to the plugin service in the other
 * process: the main process binds MegappPluginService, and any other process binds
 * HostPluginService. A ConnectionCallback runs at once if its side is already bound, or waits in a
 * bounded queue that is drained when the connection arrives. The bound flags are static, while the
 * proxies live on the instance. When a connection drops, the main process rebinds megapp unless it
 * unbound on purpose, and a non-main process kills itself.
 */
package com.baidu.searchbox.aps.invoker.process;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.plugin.api.PluginInvoker;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public final class PluginProcessManager {
    private static final String TAG = "PluginService";
    /**
     * Capacity of each pending-callback queue; once this many are waiting, the add methods drop
     * the oldest entry.
     */
    private static final int QUEUE_SIZE = 32;
    private Context mAppContext;
    private Queue<ConnectionCallback> mMegappQueue;
    private Queue<ConnectionCallback> mHostQueue;
    private static PluginProcessManager sInstance = null;
    /**
     * These are reset on disconnect and on explicit unbind. The add methods test them to decide
     * between running a callback at once and queueing it.
     */
    private static boolean sHostBound = false;
    private static boolean sMegappBound = false;

    private PluginInvokerIpc mHostService;
    private PluginInvokerIpc mMegappService;

    /**
     * 主进程主动解绑megapp服务后置为true,此后megapp连接断开时不再重新绑定
     */
    private boolean mConfirmKillMegappProcess = false;

    private PluginProcessManager(Context context) {
        this.mAppContext = context.getApplicationContext();
        if (BaseConfiger.isDebug()) {
            Log.d(TAG, "process:" + CallbackAdapters.getCurrentProcessName(context));
        }
        mMegappQueue = new LinkedBlockingQueue<>(QUEUE_SIZE);
        mHostQueue = new LinkedBlockingQueue<>(QUEUE_SIZE);
    }

    /**
     * Called after each successful connection. It starts, rather than binds, the service of the
     * opposite side: MegappPluginService from the main process, HostPluginService elsewhere. Start
     * failures are printed only in debug builds.
     */
    private void bindOtherProcessIfNeed() {
        Intent intent = null;
        if (PluginInvoker.isMainProcess()) {
            intent = new Intent(mAppContext, MegappPluginService.class);
            try {
                mAppContext.startService(intent);
            } catch (RuntimeException e) {
                if (BaseConfiger.isDebug()) {
                    e.printStackTrace();
                }
            }
        } else {
            intent = new Intent(mAppContext, HostPluginService.class);
            try {
                mAppContext.startService(intent);
            } catch (RuntimeException e) {
                if (BaseConfiger.isDebug()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Lazily creates the single instance under the class lock. The first caller's context supplies
     * the application context, and later context arguments are ignored.
     */
    public static synchronized PluginProcessManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PluginProcessManager(context);
        }
        return sInstance;
    }

    public void bindService(ConnectionCallback connectionCallback) {
        if (BaseConfiger.isDebug()) {
            Log.d(TAG, "bindService");
        }
        // 如果是在主进程，则只有megapp提供服务
        if(PluginInvoker.isMainProcess()){
            bindMegappService(connectionCallback);
        }else{
            bindHostService(connectionCallback);
        }
    }

    public boolean isBound() {
        return PluginInvoker.isMainProcess() ? isMegappBound() : isHostBound();
    }

    public PluginInvokerIpc getHostService() {
        return mHostService;
    }

    public PluginInvokerIpc getMegappService() {
        return mMegappService;
    }

    public PluginInvokerIpc getService() {
        return PluginInvoker.isMainProcess() ? mMegappService : mHostService;
    }

    public PluginInvokerIpc getService(boolean megappService) {
        return megappService ? mMegappService : mHostService;
    }

    /**
     * A null callback is ignored. If megapp is already bound, the callback runs synchronously on
     * the caller's thread and is never queued. For example, with 32 callbacks waiting, a 33rd
     * first removes the oldest, which then never runs.
     */
    public synchronized void addMegappCallback(ConnectionCallback callback) {
        if (callback != null) {
            if (sMegappBound) {
                callback.onReady();
                return;
            }
            if (mMegappQueue.size() >= QUEUE_SIZE) {
                mMegappQueue.poll();
            }
            mMegappQueue.add(callback);
        }
    }

    /**
     * Same rule as addMegappCallback, applied to the host queue and keyed on sHostBound.
     */
    public synchronized void addSearchBoxCallback(ConnectionCallback callback) {
        if (callback != null) {
            if (sHostBound) {
                callback.onReady();
                return;
            }

            if (mHostQueue.size() >= QUEUE_SIZE) {
                mHostQueue.poll();
            }

            mHostQueue.add(callback);
        }
    }

    private ServiceConnection mMegappPluginConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The proxy is stored before the flag is set and the queue drained, so queued
            // callbacks that call getService already find it.
            mMegappService = PluginInvokerIpc.PluginInvokerIpcStub.asInterface(service);
            sMegappBound = true;
            executeMegappCallback();
            if (BaseConfiger.isDebug()) {
                Log.d(TAG, "megapp connected process is main: " + PluginInvoker.isMainProcess());
            }
            bindOtherProcessIfNeed();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            sMegappBound = false;
            if (BaseConfiger.isDebug()) {
                Log.d(TAG, "megapp disconnected process is main: " + PluginInvoker.isMainProcess());
            }
            // In the main process an unexpected drop triggers a new bind with no callback, unless
            // unbindMegappService set the confirm flag. killMegappProcessIfNeed only acts outside
            // the main process.
            if (PluginInvoker.isMainProcess()) {
                if (!mConfirmKillMegappProcess) {
                    PluginProcessManager.getInstance(mAppContext).bindMegappService(null);
                    return;
                }
            }
            killMegappProcessIfNeed();
        }
    };

    private ServiceConnection mHostPluginConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mHostService = PluginInvokerIpc.PluginInvokerIpcStub.asInterface(service);
            sHostBound = true;
            executeSearchBoxCallback();
            if (BaseConfiger.isDebug()) {
                Log.d(TAG, "searchbox connected process is main: " + PluginInvoker.isMainProcess());
            }
            bindOtherProcessIfNeed();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            sHostBound = false;
            if (BaseConfiger.isDebug()) {
                Log.d(TAG, "searchbox disconnected process is main: " + PluginInvoker.isMainProcess());
            }
            // A non-main process that loses its host connection ends itself.
            killMegappProcessIfNeed();
        }
    };

    public void bindMegappService(ConnectionCallback callback) {
        if (BaseConfiger.isDebug()) {
            Log.d(TAG, "bindMegappService");
        }
        // Queueing happens before bindService, so onServiceConnected finds the callback and drains
        // it.
        addMegappCallback(callback);
        Intent intent = new Intent(mAppContext, MegappPluginService.class);
        try {
            mAppContext.bindService(intent, mMegappPluginConnection, Context.BIND_AUTO_CREATE);
        } catch (RuntimeException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        }
    }

    public void bindHostService(ConnectionCallback callback) {
        addSearchBoxCallback(callback);
        Intent intent = new Intent(mAppContext, HostPluginService.class);
        try {
            mAppContext.bindService(intent, mHostPluginConnection, Context.BIND_AUTO_CREATE);
        } catch (RuntimeException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The flag and proxy are cleared first, so isBound and getService report no connection even if
     * unbindService throws.
     */
    public void unbindHostService() {
        sHostBound = false;
        mHostService = null;
        try {
            mAppContext.unbindService(mHostPluginConnection);
        } catch (RuntimeException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        }
    }

    public void unbindMegappService() {
        // Set before unbinding, so a later megapp disconnect in the main process is not followed
        // by a rebind.
        mConfirmKillMegappProcess = true;
        sMegappBound = false;
        mMegappService = null;
        try {
            mAppContext.unbindService(mMegappPluginConnection);
        } catch (RuntimeException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 不在主进程时杀死当前进程
     */
    private void killMegappProcessIfNeed() {
        if (!PluginInvoker.isMainProcess()) {
            if(BaseConfiger.isDebug()){
                Log.v(TAG, "PluginService killMegappProcessIfNeed killProcess.");
            }
            int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid);
        }
    }

    public boolean isHostBound() {
        return sHostBound;
    }

    public boolean isMegappBound() {
        return sMegappBound;
    }

    /**
     * Runs the waiting callbacks in arrival order while holding the instance lock. A concurrent
     * add therefore either sees the flag set and runs immediately, or lands in the queue before
     * this drain.
     */
    public synchronized void executeMegappCallback() {
        while (mMegappQueue.size() > 0) {
            ConnectionCallback callback = mMegappQueue.poll();
            if (callback != null) {
                callback.onReady();
            }
        }
    }

    public synchronized void executeSearchBoxCallback() {
        while (mHostQueue.size() > 0) {
            ConnectionCallback callback = mHostQueue.poll();
            if (callback != null) {
                callback.onReady();
            }
        }
    }

    public interface ConnectionCallback {
        void onReady();
    }

}
