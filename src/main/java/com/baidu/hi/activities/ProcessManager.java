/*
 * Keeps one Messenger channel per service class for sending messages to a bound service, and
 * queues anything sent while that service is not bound. getInstance creates and caches a
 * ProcessManager per class. sendMessage either sends directly or queues the message and calls
 * bindService. When the connection callback fires, it stores the Messenger, marks the channel
 * bound and replays the queue. Static helpers compare the current process name with the package
 * name to tell which process the code is running in.
 */
package com.baidu.hi.activities;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.logic.CipherDbLogic;
import com.baidu.hi.services.LogReporterService;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;

import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class ProcessManager {
    public static String processName = null;
    /**
     * One instance per service class; the ConcurrentHashMap makes the unlocked first lookup in
     * getInstance possible.
     */
    private static final Map<Class, ProcessManager> instances = new ConcurrentHashMap<>();
    private final Class<? extends Service> serviceClass;
    /**
     * Messages waiting for a connection, in send order; a Vector, so each append and removal is
     * synchronized on its own.
     */
    private final List<Pair<Integer, Bundle>> pendingMessages;
    Messenger serviceMessenger;
    /**
     * True only between onServiceConnected and a disconnect or failed send; sendMessage also
     * requires the service to be running.
     */
    boolean isBinded;

    private ProcessManager(Class<? extends Service> serviceClass) {
        this.serviceClass = serviceClass;
        pendingMessages = new Vector<>();
    }

    /**
     * Double-checked creation: the lock is taken only on a miss, and the second check keeps two
     * threads from both creating an instance for the same class.
     */
    public static ProcessManager getInstance(@NonNull Class<? extends Service> serviceClass) {
        if (instances.get(serviceClass) == null) {
            synchronized (ProcessManager.class) {
                if (instances.get(serviceClass) == null) {
                    instances.put(serviceClass, new ProcessManager(serviceClass));
                }
            }
        }
        return instances.get(serviceClass);
    }

    void resendPendingMessages() {
        if (pendingMessages.isEmpty()) {
            return;
        }

        // Replays at most the number queued on entry, because a send that fails inside sendMessage
        // appends the message again. Example: with 3 queued and the first send re-queued, the loop
        // still stops after 3 removals instead of cycling.
        int count = pendingMessages.size();
        while (count-- > 0 && !pendingMessages.isEmpty()) {
            Pair<Integer, Bundle> msg = pendingMessages.remove(0);

            if (msg != null) {
                sendMessage(msg.first, msg.second);
                LogUtil.d("ProcessManager", "resendMsg:" + pendingMessages.size() + ", what=" + msg.first);
            }
        }
    }

    public synchronized void sendMessage(int what, @Nullable Bundle bundle) {
        if (isBinded && serviceMessenger != null && isServiceRunning(serviceClass)) {
            Message msg = Message.obtain(null, what);
            msg.setData(bundle);

            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                LogUtil.e("ProcessManager", e.getMessage());
                isBinded = false;
                pendingMessages.add(Pair.<Integer, Bundle>create(what, bundle));
            }
        } else {
            LogUtil.d("ProcessManager", "sendMsg & connecting");

            // If any of the three conditions fails, the bound flag is reset, the message is queued
            // and a bind is requested; onServiceConnected flushes the queue.
            isBinded = false;
            pendingMessages.add(Pair.<Integer, Bundle>create(what, bundle));

            Intent intent = new Intent(HiApplication.context, serviceClass);

            // Only the log reporter service receives the user's IM id and database key as intent
            // extras.
            if (serviceClass == LogReporterService.class) {
                intent.putExtra("KEY_USER_IMID", AccountUtil.getInstance().getImid());
                intent.putExtra("KEY_DATABASE_ENCRYPTED", CipherDbLogic.getUserDbKey());
            }

            // BIND_AUTO_CREATE creates the service if needed; each call made while unbound issues
            // another bind request with the same connection.
            HiApplication.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Compares the class's canonical name with each running service's class name; false when the
     * activity manager is unavailable.
     */
    private boolean isServiceRunning(Class<? extends Service> clz) {
        ActivityManager manager = (ActivityManager) HiApplication.context.getSystemService(Context.ACTIVITY_SERVICE);

        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (clz.getCanonicalName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.d("ProcessManager", "onServiceConnected:" + name);

            serviceMessenger = new Messenger(service);
            isBinded = true;

            // Replay runs only after the messenger is stored and the flag set, so the queued
            // messages take the direct send path in their original order.
            resendPendingMessages();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.w("ProcessManager", "onServiceDisconnected:" + name);
            // Only the flag is cleared; the old messenger stays until the next connection replaces
            // it, and sendMessage treats the channel as unbound meanwhile.
            isBinded = false;
        }
    };

    /**
     * 当前是否在当前进程
     * @return result
     */
    public static boolean isCurrentProcess(@NonNull Context context, @NonNull String... subfix) {
        // True if the package name plus any given suffix equals the current process name; with no
        // suffixes it is false, and an empty suffix matches the main process.
        boolean result = false;

        for (String suf : subfix) {
            if ((context.getPackageName() + suf).equals(CommonUtils.getProcessName(context))) {
                result = true;
                break;
            }
        }

        return result;
    }

    public static boolean isMainProcess() {
        Context context = HiApplication.getInstance();
        // False while the application instance is not available.
        return context != null && context.getPackageName().equals(CommonUtils.getProcessName(context));
    }
}
