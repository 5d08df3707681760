/*
 * Static helpers that answer process questions through PluginInvoker and bind the
 * PluginProcessManager instance for the app context when it is not yet bound.
 */
package com.baidu.searchbox.aps.invoker.process;

import android.content.Context;

import com.baidu.megapp.ma.Util;
import com.baidu.searchbox.plugin.api.PluginInvoker;

public final class PluginProcessHelper {
    public static boolean isSupportMultiProcess() {
        return PluginInvoker.supportMultiProcess();
    }

    public static boolean isInCurrentProcess(Context context, String pkgName) {
        // Returns true when Util.isUseExt for the package equals PluginInvoker.isMainProcess(), so
        // true with true and false with false both count.
        return Util.isUseExt(context, pkgName) == PluginInvoker.isMainProcess();
    }

    /**
     * Returns true only if the service is already bound. Otherwise it hands the callback to
     * bindService and returns false, since binding has only been started at that point.
     */
    public static boolean ensureServiceBound(PluginProcessManager.ConnectionCallback callback) {
        boolean result;
        if (!PluginProcessManager.getInstance(PluginInvoker.getAppContext()).isBound()) {
            PluginProcessManager.getInstance(PluginInvoker.getAppContext()).bindService(callback);
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Same contract as ensureServiceBound, checked with isHostBound and started with
     * bindHostService.
     */
    public static boolean ensureHostServiceBound(PluginProcessManager.ConnectionCallback callback) {
        boolean result;
        if (!PluginProcessManager.getInstance(PluginInvoker.getAppContext()).isHostBound()) {
            PluginProcessManager.getInstance(PluginInvoker.getAppContext()).bindHostService(callback);
            result = false;
        } else {
            result = true;
        }
        return result;
    }
}
