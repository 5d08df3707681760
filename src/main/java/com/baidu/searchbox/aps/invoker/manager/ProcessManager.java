package com.baidu.searchbox.aps.invoker.manager;

import android.os.RemoteException;
import android.text.TextUtils;

import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.aps.invoker.process.PluginInvokerIpc;
import com.baidu.searchbox.aps.invoker.process.PluginProcessHelper;
import com.baidu.searchbox.aps.invoker.process.PluginProcessManager;
import com.baidu.searchbox.plugin.api.PluginInvoker;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps track of plugin activities resumed in the plugin process: the plugin process tells the
 * main process (through the host service) each time one of its plugin activities resumes, and the
 * main process keeps the packages so told.
 */
public class ProcessManager {

    private static ProcessManager sInstance;

    /** Packages with a plugin activity resumed in the plugin process, the latest last. */
    private final Set<String> mResumedPackages = new LinkedHashSet<String>();

    private ProcessManager() {
    }

    public static synchronized ProcessManager getInstance() {
        if (sInstance == null) {
            sInstance = new ProcessManager();
        }
        return sInstance;
    }

    /** In the main process: a plugin activity of packageName resumed in the plugin process. */
    public synchronized void onActivityResumed(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        mResumedPackages.remove(packageName);
        mResumedPackages.add(packageName);
    }

    /**
     * In the plugin process: tells the main process, binding the host service first when it is
     * not bound yet.
     */
    public static void notifyActivityResumed(final String packageName) {
        PluginProcessManager.ConnectionCallback callback = new PluginProcessManager.ConnectionCallback() {
            @Override
            public void onReady() {
                PluginInvokerIpc hostService = PluginProcessManager.getInstance(PluginInvoker.getAppContext()).getHostService();
                if (hostService == null) {
                    return;
                }
                try {
                    hostService.initPlugin(packageName);
                } catch (RemoteException e) {
                    if (BaseConfiger.isDebug()) {
                        e.printStackTrace();
                    }
                }
            }
        };
        if (PluginProcessHelper.ensureHostServiceBound(callback)) {
            callback.onReady();
        }
    }
}
