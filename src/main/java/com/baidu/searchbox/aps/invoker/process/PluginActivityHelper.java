/*
 * Static helpers that reach the plugin service in the other process through PluginProcessManager's
 * binder proxies. Each call goes through only when multi-process support is on and the connection
 * is already bound. A RemoteException is swallowed and printed only in debug builds.
 */
package com.baidu.searchbox.aps.invoker.process;

import android.os.RemoteException;

import com.baidu.searchbox.aps.base.PluginManager;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.plugin.api.PluginInvoker;

public class PluginActivityHelper {

    /**
     * 获取其他进程中Activity活动数目
     */
    public static int getOtherProcessLiveActivityNum() {
        // Returns whatever the bound service's getVersion call reports. It returns 0 when
        // multi-process is off, the connection is unbound, the proxy is null or the remote call
        // fails.
        if (PluginProcessHelper.isSupportMultiProcess()) {
            PluginProcessManager processManager = PluginProcessManager.getInstance(PluginManager.getAppContext());
            if (processManager.isBound()) {
                PluginInvokerIpc service = null;
                try {
                    service = processManager.getService();
                    if (service != null) {
                        return service.getVersion();
                    }
                } catch (RemoteException e) {
                    if (BaseConfiger.isDebug()) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Asks the megapp service to release, but only from the main process and only while that
     * connection is bound; otherwise it does nothing.
     */
    public static void clearMegappProcessActivityTask() {
        if (PluginProcessHelper.isSupportMultiProcess() &&
                PluginInvoker.isMainProcess()) {
            PluginProcessManager instance = PluginProcessManager.getInstance(PluginManager.getAppContext());
            if(instance.isMegappBound()) {
                try {
                    PluginInvokerIpc megappService = instance.getMegappService();
                    if (megappService != null) {
                        megappService.release();
                    }
                } catch (RemoteException e) {
                    if (BaseConfiger.isDebug()) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
