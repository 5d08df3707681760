package com.baidu.searchbox.plugin.api;

import android.app.ActivityManager;
import android.content.Context;

import com.baidu.searchbox.aps.base.PluginManager;
import com.baidu.searchbox.aps.base.callback.ProcessCallback;
import com.baidu.searchbox.aps.invoker.callback.InvokerCallbackController;

import java.util.List;

/**
 * The entry through which the host and plugins call plugins: the host's context, which process
 * a call runs in, and the host's process callback.
 */
public class PluginInvoker {

    /** Manifest meta-data under which the host names its ProcessCallback class. */
    public static final String META_DATA_PROCESS = "aps.plugin.callback.process";

    private static ProcessCallback sProcessCallback;
    private static Boolean sMainProcess;

    public static Context getAppContext() {
        return PluginManager.getAppContext();
    }

    /** Whether this is the host's main process (the one named after its package). */
    public static synchronized boolean isMainProcess() {
        if (sMainProcess == null) {
            Context context = getAppContext();
            if (context == null) {
                return true;
            }
            String name = null;
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.pid == pid) {
                        name = process.processName;
                        break;
                    }
                }
            }
            sMainProcess = name == null || name.equals(context.getPackageName());
        }
        return sMainProcess;
    }

    /** Whether plugins may run in their own process, as the host's invoker callback says. */
    public static boolean supportMultiProcess() {
        return InvokerCallbackController.getInstance(getAppContext()).getInvokerCallback().supportMultiProcess();
    }

    /** The host's process callback, or null when the host names none. */
    public static synchronized ProcessCallback getProcessCallback() {
        if (sProcessCallback == null) {
            sProcessCallback = PluginManager.newHostCallback(META_DATA_PROCESS, ProcessCallback.class);
        }
        return sProcessCallback;
    }

    /** Told when the plugin's context has been loaded and the call can go on. */
    public interface LoadContextCallback {
        void onCallback();
    }
}
