/*
 * Converts callbacks and listeners between the plugin API's local interfaces and the Binder
 * interfaces used across processes, in both directions, and checks whether call arguments can
 * cross a process boundary. toHostResultCallback and the to...Ipc methods wrap a local object in a
 * Binder stub; the other to... methods wrap a Binder object in a local interface for the receiving
 * side. Object results pass through the ProcessCallback from PluginInvoker.getProcessCallback(),
 * which serializes on the sending side and deserializes on the receiving side. When no
 * ProcessCallback is registered, non-null results are replaced by null. A RemoteException from a
 * peer is swallowed and printed only in debug builds.
 */
package com.baidu.searchbox.aps.invoker.process;

import android.app.ActivityManager;
import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.baidu.searchbox.aps.base.callback.ProcessCallback;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.plugin.api.HostInvokeCallback;
import com.baidu.searchbox.plugin.api.InvokeCallback;
import com.baidu.searchbox.plugin.api.InvokeListener;
import com.baidu.searchbox.plugin.api.PluginInvoker;

import java.util.ArrayList;
import java.util.List;

public final class CallbackAdapters {
    /**
     * Wraps a local HostInvokeCallback in a Binder stub so a remote process can deliver results to
     * it; a null callback yields a null stub rather than a no-op one. returnClass is not used: the
     * result is rebuilt by ProcessCallback.deserializeObject, and a null result or a missing
     * ProcessCallback both reach the callback as null.
     */
    public static HostInvokeCallback2 toHostResultCallback(HostInvokeCallback callback) {
        HostInvokeCallback2 proxy;
        if (null == callback) {
            proxy = null;
        } else {
            proxy = new HostInvokeCallback2.Stub() {
                @Override
                public void notifyResult(int invokeStatus, Class<?> returnClass, Object result) throws android.os.RemoteException {
                    if (null == result) {
                        callback.onResult(invokeStatus, null);
                    } else {
                        ProcessCallback processCallback = com.baidu.searchbox.plugin.api.PluginInvoker.getProcessCallback();
                        if (null != processCallback) {
                            result = processCallback.deserializeObject(result);
                            callback.onResult(invokeStatus, result);
                        } else {
                            callback.onResult(invokeStatus, null);
                        }
                    }
                }
            };
        }
        return proxy;
    }

    /**
     * Unlike toHostResultCallback, this always returns a stub, even for a null callback;
     * notifyMessage on it then does nothing.
     */
    public static InvokeCallback2 toInvokeCallbackIpc(final InvokeCallback callback) {
        InvokeCallback2 result = new InvokeCallback2.Stub() {
            @Override
            public void notifyMessage(int invokeStatus, String msg) throws android.os.RemoteException {
                if (null != callback) {
                    callback.onResult(invokeStatus, msg);
                }
            }
        };
        return result;
    }

    /**
     * Same pattern as toInvokeCallbackIpc: a non-null stub whose onCallback forwards only when a
     * callback was given.
     */
    public static LoadContextCallback toLoadContextCallbackIpc(final PluginInvoker.LoadContextCallback callback) {
        LoadContextCallback result = new LoadContextCallback.LoadContextCallbackStub() {
            @Override
            public void onCallback() throws android.os.RemoteException {
                if (null != callback) {
                    callback.onCallback();
                }
            }
        };
        return result;
    }

    /**
     * Receiving-side counterpart of toHostResultCallback: it wraps the remote HostInvokeCallback2
     * as a local callback, or returns null for a null binder. The result is serialized before
     * sending, and its runtime class goes with it. A null result, a missing ProcessCallback or a
     * serializer that returns null all send Object.class with a null value.
     */
    public static HostInvokeCallback toHostInvokeCallback(final HostInvokeCallback2 ipc) {
        HostInvokeCallback callback;
        if (null == ipc) {
            callback = null;
        } else {
            callback = new HostInvokeCallback() {
                @Override
                public void onResult(int taskId, Object resultMsg) {
                    try {
                        if (null == resultMsg) {
                            ipc.notifyResult(taskId, Object.class, null);
                        } else {
                            ProcessCallback processCallback = com.baidu.searchbox.plugin.api.PluginInvoker.getProcessCallback();
                            if (null != processCallback) {
                                resultMsg = processCallback.serializeObject(resultMsg);
                                if (null != resultMsg) {
                                    // The class sent is that of the serialized form, not of the
                                    // original result object.
                                    ipc.notifyResult(taskId, resultMsg.getClass(), resultMsg);
                                } else {
                                    ipc.notifyResult(taskId, Object.class, null);
                                }
                            } else {
                                ipc.notifyResult(taskId, Object.class, null);
                            }
                        }
                    } catch (RemoteException e) {
                        if (BaseConfiger.isDebug()) {
                            e.printStackTrace();
                        }
                    }
                }
            };
        }
        return callback;
    }

    /**
     * Always returns a wrapper; a null callback2 makes onResult a no-op, and a RemoteException is
     * swallowed.
     */
    public static InvokeCallback toInvokeCallback(InvokeCallback2 callback2) {
        InvokeCallback callback = new InvokeCallback() {
            @Override
            public void onResult(int invokeStatus, String msg) {
                try {
                    if (null != callback2) {
                        callback2.notifyMessage(invokeStatus, msg);
                    }
                } catch (RemoteException e) {
                    if (BaseConfiger.isDebug()) {
                        e.printStackTrace();
                    }
                }
            }
        };

        return callback;
    }

    /**
     * Returns true when every non-null argument is accepted by ProcessCallback.isSerializable or
     * isSerializableInHost. Null entries are skipped, so [null, null] passes even with no
     * ProcessCallback, while any non-null entry fails when none is registered. A null or empty
     * array also returns true.
     */
    public static boolean canSerializeArgs(Object[] args) {
        boolean canSerialize = false;
        ProcessCallback processCallback;
        if (null == args || args.length == 0) {
            canSerialize = true;
        } else {
            processCallback = PluginInvoker.getProcessCallback();

            canSerialize = true;
            for (Object o : args) {
                if (null == o) {
                    continue;
                }
                if (null == processCallback
                        || (!processCallback.isSerializable(o)
                        && !processCallback.isSerializableInHost(o))) {
                    canSerialize = false;
                    break;
                }
            }
        }
        return canSerialize;
    }

    /**
     * Rebuilds a Class array from an Object array read from a Parcel. Entries that are Class
     * objects are kept, and anything else, null included, becomes Object.class, so [String.class,
     * null, "x"] gives [String.class, Object.class, Object.class]. Only a null input yields null.
     */
    public static Class<?>[] toClassArray(Object[] objs) {
        Class<?>[] clazzArray;
        if (null == objs) {
            clazzArray = null;
        } else {
            clazzArray = new Class<?>[objs.length];
            for (int i = 0; i < objs.length; i++) {
                if (objs[i] instanceof Class<?>) {
                    clazzArray[i] = (Class<?>) objs[i];
                } else {
                    clazzArray[i] = Object.class;
                }
            }
        }
        return clazzArray;
    }

    /**
     * Finds the calling process's name by matching its pid in
     * ActivityManager.getRunningAppProcesses(). Returns null if the list is null or has no
     * matching pid; context must not be null.
     */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        String processName = null;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = am.getRunningAppProcesses();
        if (null != runningAppProcessInfos) {
            for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcessInfos) {
                if (appProcess.pid == pid) {
                    processName = appProcess.processName;
                    break;
                }
            }
        }
        return processName;
    }

    /**
     * Creates one stub per array slot, null slots included, so indexes on the remote side line up
     * with the array. A null array yields an empty list, not null.
     */
    public static List<InvokeListener2> toInvokeListenerIpc(final InvokeListener[] listeners) {
        List<InvokeListener2> result = new ArrayList<InvokeListener2>();
        if (null == listeners) {
            if (BaseConfiger.isDebug()) {
                Log.v("PluginUtility", "convertInvokeListener method, but the listeners is null.");
            }
        } else {
            final int N = listeners.length;
            for (int i = 0; i < N; i++) {
                // The loop index is copied into a final local so the anonymous class can capture
                // it. The listener is read from the array at call time, so later writes to the
                // array are seen.
                final int n = i;
                result.add(new InvokeListener2.Stub() {

                    @Override
                    public String handleInvoke(String requestParam) throws RemoteException {
                        InvokeListener listener = listeners[n];
                        // A missing listener answers with an empty string rather than null.
                        String ret = "";
                        if (null != listener) {
                            ret = listener.onExecute(requestParam);
                        }

                        return ret;
                    }
                });
            }
        }
        return result;
    }

    /**
     * Inverse of toInvokeListenerIpc: a null list gives a null array, and each wrapper looks up
     * its list entry by index every time it runs. A null entry or a RemoteException yields an
     * empty string.
     */
    public static InvokeListener[] toInvokeListeners(final List<InvokeListener2> ipcListeners) {
        InvokeListener[] listeners = null;
        if (null != ipcListeners) {
            final int N = ipcListeners.size();
            listeners = new InvokeListener[N];
            for (int i = 0; i < N; i++) {
                final int n = i;
                listeners[i] = new InvokeListener() {

                    @Override
                    public String onExecute(String requestParam) {
                        String ret = "";
                        try {
                            InvokeListener2 invokeListener2 = ipcListeners.get(n);
                            if (null != invokeListener2) {
                                ret = invokeListener2.handleInvoke(requestParam);
                            }
                        } catch (RemoteException e) {
                            if (BaseConfiger.isDebug()) {
                                e.printStackTrace();
                            }
                        }
                        return ret;
                    }
                };
            }
        }
        return listeners;
    }
}
