/*
 * Routes a plugin invocation either to the host process or to local handling. When multiple
 * processes are supported and this is not the main process, a connection callback fetches the
 * host's PluginInvokerIpc and calls executeAsync with the same arguments. When
 * ensureHostServiceBound reports the service as already bound, that callback runs at once.
 * Otherwise it runs only if the binding helper calls it later. Local handling records a statistic
 * through PluginStatisticManager.
 */
package com.baidu.searchbox.aps.invoker.dispatch;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.baidu.searchbox.aps.base.manager.PluginStatisticManager;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.aps.invoker.process.PluginProcessHelper;
import com.baidu.searchbox.aps.invoker.process.PluginProcessManager;
import com.baidu.searchbox.aps.invoker.process.PluginInvokerIpc;
import com.baidu.searchbox.plugin.api.PluginInvoker;

public class PluginInvokeDispatcher {

    public static void dispatchInvoke(final Context context,
                                      final int ggTime,
                                      final String pkgName,
                                      final String methodName,
                                      final String options,
                                      final int invokeFlag,
                                      final Object[] extras,
                                      final boolean finish) {
        // Outside the main process, forward the call to the host service
        if (PluginProcessHelper.isSupportMultiProcess() && !PluginInvoker.isMainProcess()) {
            PluginProcessManager.ConnectionCallback callback = new PluginProcessManager.ConnectionCallback() {
                @Override
                public void onReady() {
                    try {
                        PluginInvokerIpc ipc = PluginProcessManager.getInstance(context).getHostService();
                        // A null host service, or a RemoteException, drops the call silently, and
                        // nothing is reported back to the caller.
                        if (ipc != null) {
                            ipc.executeAsync(ggTime, pkgName, methodName, options, invokeFlag, extras, finish);
                        }
                    } catch (RemoteException e) {
                        if (BaseConfiger.isDebug()) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            // If bound is false, this method does not call onReady itself and leaves it to
            // ensureHostServiceBound.
            boolean bound = PluginProcessHelper.ensureHostServiceBound(callback);
            if (bound) {
                callback.onReady();
            }
        } else {
            invokeLocal(context, ggTime, pkgName, methodName, options, invokeFlag, extras, finish);
        }
    }

    public static void invokeLocal(Context context,
                                   int ggTime,
                                   String pkg,
                                   String cls,
                                   String options,
                                   int flags,
                                   Object[] extras,
                                   boolean finish) {
        // The statistic is recorded only when both pkg and cls are non-empty; otherwise the call
        // has no effect here.
        if (!TextUtils.isEmpty(pkg) && !TextUtils.isEmpty(cls)) {
            PluginStatisticManager statMananger = PluginStatisticManager.getInstance(context);
            statMananger.addInvokePluginStatistic(ggTime, pkg, cls, options, flags, extras, finish);
        }
    }
}
