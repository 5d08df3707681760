package com.baidu.searchbox.plugin.api;

import android.app.ActivityManager;
import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.baidu.megapp.api.INewGetClassLoaderCallback;
import com.baidu.megapp.api.INewGetContextCallBack;
import com.baidu.megapp.api.TargetActivator;
import com.baidu.megapp.ma.Util;
import com.baidu.searchbox.aps.invoker.process.PluginProcessHelper;
import com.baidu.searchbox.aps.base.PluginManager;
import com.baidu.searchbox.aps.base.callback.ProcessCallback;
import com.baidu.searchbox.aps.base.db.PluginCache;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.aps.center.activator.TargetActivatorProxy;
import com.baidu.searchbox.aps.invoker.callback.InvokerCallbackController;
import com.baidu.searchbox.aps.invoker.dispatch.PluginInvokeDispatcher;
import com.baidu.searchbox.aps.invoker.process.CallbackAdapters;
import com.baidu.searchbox.aps.invoker.process.PluginInvokerIpc;
import com.baidu.searchbox.aps.invoker.process.PluginProcessManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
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

    /** Calls a plugin method with no load callback, flag or host extras. */
    public static void invokePlugin(Context context, String packageName, String methodName, String from, String params,
            InvokeCallback callback, InvokeListener[] listeners) {
        invokePlugin(context, packageName, methodName, from, params, null, callback, listeners, 0, null);
    }

    /**
     * Calls methodName of the plugin's entry class (packageName + ".PluginInvoker") with params.
     * A plugin that runs in the other process is called through that process's plugin service;
     * otherwise it is loaded here. loadCallback is told once the plugin's context is loaded;
     * callback gets the plugin's answer, or the failure code (-3 the plugin could not be loaded, -1
     * its entry could not be called, -2 the checks before loading found it not installed).
     */
    public static void invokePlugin(final Context context, final String packageName, final String methodName,
            final String from, final String params, final LoadContextCallback loadCallback,
            final InvokeCallback callback, final InvokeListener[] listeners, final int flag, final Object[] extras) {
        final boolean installMethod = PluginCache.getInstance(packageName).isInstallInvokeMethod(context, methodName);
        if (supportMultiProcess() && runsInOtherProcess(context, packageName)) {
            PluginProcessManager.ConnectionCallback connectionCallback = new PluginProcessManager.ConnectionCallback() {
                @Override
                public void onReady() {
                    PluginInvokerIpc service = PluginProcessManager.getInstance(context).getService();
                    int result = -1000000;
                    if (service != null) {
                        try {
                            // The checks before loading run in the main process: here, or there
                            // through the host service.
                            result = isMainProcess()
                                    ? TargetActivatorProxy.checkAndHandleBeforeLoad(context, packageName, flag, extras)
                                    : service.invokeSync(packageName, flag, extras);
                            if (result == 0) {
                                result = service.invokeWithCallbacks(packageName, methodName, params, from, installMethod,
                                        CallbackAdapters.toInvokeCallbackIpc(callback),
                                        CallbackAdapters.toInvokeListenerIpc(listeners),
                                        CallbackAdapters.toLoadContextCallbackIpc(loadCallback), flag, extras);
                            }
                        } catch (RemoteException e) {
                            if (BaseConfiger.isDebug()) {
                                e.printStackTrace();
                            }
                            result = -1000000;
                        }
                    }
                    handleInvokePluginNativeCallback(result, callback);
                }
            };
            if (PluginProcessHelper.ensureServiceBound(connectionCallback)) {
                connectionCallback.onReady();
            }
            return;
        }

        INewGetContextCallBack contextCallBack = new INewGetContextCallBack() {
            @Override
            public void onGetTargetApplicationContext(int result, Context pluginContext) {
                if (loadCallback != null) {
                    loadCallback.onCallback();
                }
                if (result != 0 || pluginContext == null) {
                    onLoadFailed(context, packageName, methodName, from, callback, flag, extras, installMethod);
                    return;
                }
                final Context targetContext = pluginContext;
                INewGetClassLoaderCallback classLoaderCallback = new INewGetClassLoaderCallback() {
                    @Override
                    public void onGetClassLoaderCallback(int loadResult, ClassLoader classLoader) {
                        if (loadResult != 0 || classLoader == null) {
                            onLoadFailed(context, packageName, methodName, from, callback, flag, extras, installMethod);
                            return;
                        }
                        if (!invokeEntry(classLoader, targetContext, packageName, methodName, params, callback, listeners)
                                && callback != null) {
                            callback.onResult(-1, "");
                        }
                        PluginInvokeDispatcher.dispatchInvoke(context, 0, packageName, methodName, from, flag, extras, installMethod);
                    }
                };
                int res = TargetActivatorProxy.loadAndGetClassLoader(targetContext, packageName, classLoaderCallback, flag, extras, false);
                handleInvokePluginNativeCallback(res, callback);
                if (res != 0) {
                    PluginInvokeDispatcher.dispatchInvoke(context, res, packageName, methodName, from, flag, extras, installMethod);
                }
            }
        };
        // Outside the main process the checks before loading are the main process's job.
        int res = TargetActivatorProxy.loadAndGetApplicationContext(context, packageName, contextCallBack, flag, extras,
                isMainProcess());
        handleInvokePluginNativeCallback(res, callback);
        if (res != 0) {
            PluginInvokeDispatcher.dispatchInvoke(context, res, packageName, methodName, from, flag, extras, installMethod);
        }
    }

    private static void onLoadFailed(Context context, String packageName, String methodName, String from,
            InvokeCallback callback, int flag, Object[] extras, boolean installMethod) {
        if (callback != null) {
            callback.onResult(-3, "");
        }
        int errCode = isMainProcess() ? TargetActivatorProxy.handleLoadError(context, packageName, extras) : -1000000;
        PluginInvokeDispatcher.dispatchInvoke(context, errCode, packageName, methodName, from, flag, extras, installMethod);
    }

    /** Calls invoke on a new instance of the plugin's entry class; false when that can't be done. */
    private static boolean invokeEntry(ClassLoader classLoader, Context context, String packageName, String methodName,
            String params, InvokeCallback callback, InvokeListener[] listeners) {
        try {
            Class<?> entryClass = classLoader.loadClass(packageName + ".PluginInvoker");
            Object instance = entryClass.newInstance();
            Method method = entryClass.getDeclaredMethod("invoke", Context.class, String.class, String.class,
                    String.class, InvokeCallback.class, InvokeListener[].class);
            method.invoke(instance, context, packageName, methodName, params, callback, listeners);
            return true;
        } catch (Exception e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
            return false;
        } catch (LinkageError e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * A call that could not start (a nonzero code from the checks before loading: the plugin is not
     * installed or not openable now) reports STATUS_CODE_NOT_INSTALL (-2) to the caller's callback,
     * with the check's code as its text; code 0 reports nothing, the plugin answers itself.
     */
    public static void handleInvokePluginNativeCallback(int result, InvokeCallback callback) {
        if (result != 0 && callback != null) {
            callback.onResult(-2, String.valueOf(result));
        }
    }

    /**
     * A class of the plugin, loaded (with the plugin) in this process. A plugin that runs in the
     * other process is refused unless ignoreProcess. When className can't be found, alias (the
     * name the class may also go by) is tried.
     */
    public static Class<?> invokePluginClass(String packageName, String className, String alias, boolean ignoreProcess)
            throws PluginInvokeException {
        Context context = getAppContext();
        if (!ignoreProcess && supportMultiProcess() && runsInOtherProcess(context, packageName)) {
            throw new PluginInvokeException(packageName + " runs in another process");
        }
        ClassLoader classLoader = TargetActivator.loadAndGetClassLoader(context, packageName, true);
        if (classLoader == null) {
            throw new PluginInvokeException(packageName + " could not be loaded");
        }
        try {
            return classLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            if (TextUtils.isEmpty(alias)) {
                throw new PluginInvokeException(e.toString());
            }
            try {
                return classLoader.loadClass(alias);
            } catch (ClassNotFoundException e2) {
                throw new PluginInvokeException(e2.toString());
            }
        }
    }

    /**
     * Runs a host method in the main process for a plugin of another process: methodName of
     * clazzName with the given argument types (on a new instance unless the method is static); the
     * result goes to callback with taskId.
     */
    public static void invokeHostInMainProcess(int taskId, String methodName, Class<?>[] argTypes, Object[] arguments,
            String clazzName, HostInvokeCallback callback) throws IllegalArgumentException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException, PluginInvokeException {
        Class<?> clazz;
        try {
            clazz = Class.forName(clazzName, true, PluginInvoker.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new PluginInvokeException(e.toString());
        }
        Method method = clazz.getDeclaredMethod(methodName, argTypes);
        method.setAccessible(true);
        Object target = null;
        if (!Modifier.isStatic(method.getModifiers())) {
            try {
                target = clazz.newInstance();
            } catch (InstantiationException e) {
                throw new PluginInvokeException(e.toString());
            }
        }
        Object result = method.invoke(target, arguments);
        if (callback != null) {
            callback.onResult(taskId, result);
        }
    }

    /** Told when the plugin's context has been loaded and the call can go on. */
    public interface LoadContextCallback {
        void onCallback();
    }

    /**
     * The plugin runs in the other process when its ext flag agrees with this being the main
     * process, the test that ProxyEnvironment.enterProxy makes.
     */
    private static boolean runsInOtherProcess(Context context, String packageName) {
        return Util.isUseExt(context, packageName) == isMainProcess();
    }
}
