/*
 * Android bound service that hands out a PluginInvokerIpcStub so other processes can start plugin
 * calls, run host-side checks and invoke host methods. invokeWithCallbacks runs in stages: it
 * loads the plugin's application context, then its class loader, then reflectively calls the
 * plugin's own PluginInvoker.invoke. Each failure is reported to the caller's InvokeCallback2 and
 * handed to PluginInvokeDispatcher. The other stub methods forward to PluginInvoker,
 * PluginInvokeDispatcher, TargetActivatorProxy or ProcessManager. Some of them throw in debug
 * builds when the service runs outside the main process. On creation the service binds its peer
 * process's service and, outside the main process, installs one static activity lifecycle listener
 * that relays plugin activity events to the ProcessCallback.
 */
package com.baidu.searchbox.aps.invoker.process;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.megapp.api.INewGetClassLoaderCallback;
import com.baidu.megapp.api.INewGetContextCallBack;
import com.baidu.megapp.ma.MAActivity;
import com.baidu.megapp.util.MegUtils;
import com.baidu.searchbox.aps.base.callback.ProcessCallback;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.aps.center.activator.TargetActivatorProxy;
import com.baidu.searchbox.aps.invoker.dispatch.PluginInvokeDispatcher;
import com.baidu.searchbox.aps.invoker.manager.ProcessManager;
import com.baidu.searchbox.plugin.api.InvokeCallback;
import com.baidu.searchbox.plugin.api.InvokeListener;
import com.baidu.searchbox.plugin.api.PluginInvokeException;
import com.baidu.searchbox.plugin.api.PluginInvoker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 向其他进程提供插件调用接口的服务。
 */
public class PluginService extends Service{

    /**
     * Static so the listener is built and registered at most once per process, even if the service
     * is created again. Access is guarded by the class lock taken in onCreate.
     */
    private static MAActivity.ActivityLifecycleCallbacks lifecycleCallbacks = null;

    /**
     * The single binder returned to every client from onBind. Its methods run against this service
     * as the Context.
     */
    private final PluginInvokerIpc.PluginInvokerIpcStub binder = new PluginInvokerIpc.PluginInvokerIpcStub() {

        /**
         * 创建插件ClassLoader加载完成后的回调，加载成功时通过反射调用插件的PluginInvoker.invoke方法
         */
        private INewGetClassLoaderCallback createClassLoaderCallback(final Context context, final String className,
                final  String packageName, final String methodName, final String token, final boolean useToken,
                final InvokeCallback2 binder,
                final List<InvokeListener2> listeners, final int targetType, final Object[] param) {

            return new INewGetClassLoaderCallback() {

                @Override
                public void onGetClassLoaderCallback(int getClassLoaderResult, ClassLoader classLoader) {

                    // A nonzero result means no class loader. The caller gets code -3. The
                    // dispatcher gets the load-error code from TargetActivatorProxy in the main
                    // process, or -1000000 in any other process, and the method stops there.
                    if (getClassLoaderResult != 0) {
                        if(binder != null) {
                            try {
                                // A RemoteException, for example from a caller that has died, is
                                // only printed in debug builds, so the dispatch below still
                                // happens.
                                binder.notifyMessage(-3, "");
                            } catch (RemoteException e) {
                                if(BaseConfiger.isDebug()) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        int startInvokeResult = PluginInvoker.isMainProcess()
                                ? TargetActivatorProxy.handleLoadError(PluginService.this, packageName, param) : -1000000;
                        PluginInvokeDispatcher.dispatchInvoke(PluginService.this, startInvokeResult, packageName, methodName, className, targetType, param, useToken);
                        return;
                    }

                    boolean isValied = true;

                    // Every reflection failure, including a LinkageError from the plugin's
                    // classes, only clears this flag. An exception thrown inside the plugin's
                    // invoke arrives wrapped as InvocationTargetException and is treated the same
                    // way.
                    try {
                        // The plugin must ship a class named packageName + ".PluginInvoker" with
                        // an accessible no-argument constructor and a declared invoke method of
                        // exactly these parameter types. For example, package com.example.p needs
                        // com.example.p.PluginInvoker.
                        Class<?> pluginInvokerClz = classLoader.loadClass(packageName + ".PluginInvoker");
                        Object instance = pluginInvokerClz.newInstance();
                        Method method = pluginInvokerClz.getDeclaredMethod("invoke",
                                Context.class, String.class, String.class, String.class,
                                InvokeCallback.class, InvokeListener[].class);
                        // CallbackAdapters turns the IPC callback and the listener list into the
                        // plugin API types before they are passed in.
                        method.invoke(instance, context, packageName, methodName, token,
                                CallbackAdapters.toInvokeCallback(binder), CallbackAdapters.toInvokeListeners(listeners));
                    } catch (ClassNotFoundException ex) {
                        if(BaseConfiger.isDebug()) {
                            ex.printStackTrace();
                        }
                        isValied = false;
                    } catch (NoSuchMethodException ex) {
                        if(BaseConfiger.isDebug()) {
                            ex.printStackTrace();
                        }
                        isValied = false;
                    } catch (InstantiationException ex) {
                        if(BaseConfiger.isDebug()) {
                            ex.printStackTrace();
                        }
                        isValied = false;
                    } catch (IllegalAccessException ex) {
                        if(BaseConfiger.isDebug()) {
                            ex.printStackTrace();
                        }
                        isValied = false;
                    } catch (IllegalArgumentException ex) {
                        if(BaseConfiger.isDebug()) {
                            ex.printStackTrace();
                        }
                        isValied = false;
                    } catch (InvocationTargetException ex) {
                        if(BaseConfiger.isDebug()) {
                            ex.printStackTrace();
                        }
                        isValied = false;
                    } catch (LinkageError ex) {
                        if(BaseConfiger.isDebug()) {
                            ex.printStackTrace();
                        }
                        isValied = false;
                    }

                    // A failed reflective call reports -1 to the caller but still falls through to
                    // the dispatch below.
                    if (!isValied) {
                        if(binder != null) {
                            try {
                                binder.notifyMessage(-1, "");
                            } catch (RemoteException e) {
                                if(BaseConfiger.isDebug()) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // Reached after both a successful and a failed reflective call, so once a
                    // class loader exists the dispatcher is always given result 0 here.
                    PluginInvokeDispatcher.dispatchInvoke(PluginService.this, 0, packageName, methodName, className, targetType, param, useToken);
                }
            };
        }

        // Returns right away with the code from loadAndGetApplicationContext. The plugin call
        // itself happens later, first in the context callback and then in the class-loader
        // callback.
        @Override
        public int invokeWithCallbacks(final String packageName, final String methodName, final String token, final String className, final boolean useToken, final InvokeCallback2 binder,
                final List<InvokeListener2> listeners, final LoadContextCallback callback, final int targetType, final Object[] param) throws RemoteException {

            if(BaseConfiger.isDebug()) {
                Log.d("PluginService", "PluginInvokerInterface.Stub invokeMethod: packageName="+packageName+", methodName="+methodName);
            }

            final INewGetContextCallBack getTargetApplicationContextResult = new INewGetContextCallBack() {

                @Override
                public void onGetTargetApplicationContext(final int result, Context context) {
                    // The caller's LoadContextCallback is notified first, whether the context load
                    // succeeded or failed.
                    if(callback != null) {
                        try {
                            callback.onCallback();
                        } catch (RemoteException e) {
                            if(BaseConfiger.isDebug()) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // A context load failure follows the same path as a class-loader failure: code
                    // -3 with a message goes to the caller, then an error code goes to the
                    // dispatcher.
                    if (result != 0) {
                        if(binder != null) {
                            try {
                                binder.notifyMessage(-3, "invokeMethod error when loadAndGetApplicationContext");
                            } catch (RemoteException e) {
                                if(BaseConfiger.isDebug()) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        int errCode;
                        // Only the main process asks TargetActivatorProxy to handle the load error
                        // and supplies its code.
                        if(PluginInvoker.isMainProcess()) {
                            errCode = TargetActivatorProxy.handleLoadError(PluginService.this, packageName, param);
                        } else {
                            errCode = -1000000;
                        }
                        PluginInvokeDispatcher.dispatchInvoke(PluginService.this, errCode, packageName, methodName, className, targetType, param, useToken);
                        return;
                    }

                    INewGetClassLoaderCallback getClassLoaderCallback = null;
                    // With result 0 but a null context, the method ends here: no class loader is
                    // requested and nothing is dispatched.
                    if (context != null) {
                        getClassLoaderCallback = createClassLoaderCallback(context, className, packageName, methodName, token, useToken, binder, listeners, targetType, param);
                        int res = TargetActivatorProxy.loadAndGetClassLoader(context, packageName, getClassLoaderCallback, targetType, param, false);
                        // Runs for every return code of the class-loader request, zero or not, and
                        // gives it the adapted caller callback.
                        PluginInvoker.handleInvokePluginNativeCallback(res, CallbackAdapters.toInvokeCallback(binder));

                        // A nonzero code is also sent straight to the dispatcher here, in addition
                        // to anything the class-loader callback does.
                        if (res != 0) {
                            PluginInvokeDispatcher.dispatchInvoke(PluginService.this, res, packageName, methodName, className, targetType, param, useToken);
                        }
                    }
                }
            };

            // This value reaches the remote caller through the binder reply, possibly before the
            // callbacks above have run.
            return TargetActivatorProxy.loadAndGetApplicationContext(PluginService.this, packageName, getTargetApplicationContextResult, targetType, param, false);
        }

        @Override
        public int invokeSync(String packageName, int targetType, Object[] param) throws RemoteException {
            // Only debug builds reject a call made while this service runs outside the main
            // process; release builds go on to the check.
            if(BaseConfiger.isDebug() && !PluginInvoker.isMainProcess()) {
                throw new RuntimeException("Can't be called in Megapp process!");
            }

            return TargetActivatorProxy.checkAndHandleBeforeLoad(PluginService.this, packageName, targetType, param);
        }

        @Override
        public void executeAsync(int token, String packageName, String className, String methodName, int targetType, Object[] param, boolean tokenUse) throws RemoteException {
            if(BaseConfiger.isDebug() && !PluginInvoker.isMainProcess()) {
                throw new RuntimeException("Can't be called in Megapp process!");
            }

            // The dispatch runs against PluginInvoker's app context in this process, not against
            // the service, and passes on the caller's token and tokenUse flag.
            PluginInvokeDispatcher.invokeLocal(PluginInvoker.getAppContext(), token, packageName, className, methodName, targetType, param, tokenUse);
        }

        @Override
        public void release() throws RemoteException {
            PluginInvoker.getProcessCallback().clearActivityTaskInHost();
        }

        @Override
        public int getVersion() throws RemoteException {
            // The value returned is the host's live activity count from the ProcessCallback.
            return PluginInvoker.getProcessCallback().getLiveActivityNumInHost();
        }

        @Override
        public void invokeWithListener(int type, String methodName, Class<?>[] argTypes, Object[] arguments, String clazzName, final HostInvokeCallback2 callback) throws RemoteException {
            if(BaseConfiger.isDebug() && !PluginInvoker.isMainProcess()) {
                throw new RuntimeException("Can't be called in Megapp process!");
            }
            // The reflection and plugin exceptions are gathered here and rethrown below as one
            // unchecked RuntimeException that carries the localized message. This method may only
            // declare RemoteException.
            Exception e = null;
            String msg = null;
            try {
                PluginInvoker.invokeHostInMainProcess(type, methodName, argTypes, arguments, clazzName, CallbackAdapters.toHostInvokeCallback(callback));
            }catch (IllegalArgumentException ex) {
                e = ex;
                msg = e.getLocalizedMessage();
            }catch (NoSuchMethodException ex) {
                e = ex;
                msg = e.getLocalizedMessage();
            }catch (IllegalAccessException ex) {
                e = ex;
                msg = e.getLocalizedMessage();
            }catch (InvocationTargetException ex) {
                e = ex;
                msg = e.getLocalizedMessage();
            } catch (PluginInvokeException e1) {
                e = e1;
                msg = e.getLocalizedMessage();
            }

            if(e != null) {
                throw new RuntimeException(msg, e);
            }
        }

        @Override
        public void initPlugin(String params) throws RemoteException {
            if(BaseConfiger.isDebug()) {
                Log.d("PluginService", "PluginInvokerInterface.Stub onActivityReumed "+params);
            }

            // The params string is forwarded as an activity-resumed event only in the main
            // process. In any other process the method only logs, and only in debug builds.
            if (PluginInvoker.isMainProcess()) {
                ProcessManager.getInstance().onActivityResumed(params);
            }

        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if(BaseConfiger.isDebug()) {
            Log.d("PluginService", "onCreate: curProcessName="+CallbackAdapters.getCurrentProcessName(this));
        }

        // Which peer service to bind depends on the process this service instance runs in. Binding
        // is skipped when the connection already exists.
        if (PluginInvoker.isMainProcess()) {
            // 主进程：支持多进程且尚未绑定megapp服务时，绑定megapp服务
            if(PluginProcessHelper.isSupportMultiProcess() && !PluginProcessManager.getInstance(PluginService.this).isMegappBound()) {
                PluginProcessManager.getInstance(PluginService.this).bindMegappService(null);
            }
        } else {
            // 当前是megapp进程，如果尚未绑定宿主服务，则绑定宿主服务
            if(!PluginProcessManager.getInstance(PluginService.this).isHostBound()) {
                PluginProcessManager.getInstance(PluginService.this).bindHostService(null);
            }

            // Only the non-main process tells the ProcessCallback to start exception handling, and
            // only when one is set.
            final ProcessCallback processCallback = PluginInvoker.getProcessCallback();
            if(processCallback != null) {
                processCallback.onStartHandleExceptionInOtherProcess();
            }

            // Locking on the callback class makes the check-and-create atomic, so concurrent
            // onCreate calls in one process register a single listener.
            synchronized (MAActivity.ActivityLifecycleCallbacks.class) {
                if (lifecycleCallbacks == null) {
                    lifecycleCallbacks = new MAActivity.ActivityLifecycleCallbacks() {
                            @Override
                            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                                // Timing logs appear only when the speed-debug switch is on. Each
                                // time is measured from MegUtils.sCallPluginSpeedTime.
                                if (MegUtils.isCallPluginSpeedDebug()) {
                                    long createTime = System.currentTimeMillis();
                                    Log.d("CallPluginSpeed", "Activity onActivityCreated：" + (createTime - MegUtils.sCallPluginSpeedTime));
                                }
                                ProcessCallback processCallback = PluginInvoker.getProcessCallback();
                                if (processCallback != null) {
                                    // Every hook in this listener passes false as its last
                                    // argument and is skipped when no ProcessCallback is set.
                                    processCallback.onPluginActivityCreated(activity, savedInstanceState, false);
                                }
                            }

                            @Override
                            public void onActivityDestroyed(Activity activity) {
                                ProcessCallback processCallback = PluginInvoker.getProcessCallback();
                                if (processCallback != null) {
                                    processCallback.onPluginActivityDestroyed(activity, false);
                                }
                            }

                            @Override
                            public void onActivityPaused(Activity activity) {
                                ProcessCallback processCallback = PluginInvoker.getProcessCallback();
                                if (processCallback != null) {
                                    processCallback.onPluginActivityPaused(activity, false);
                                }
                            }

                            @Override
                            public void onActivityResumed(Activity activity) {
                                if (MegUtils.isCallPluginSpeedDebug()) {
                                    long createTime = System.currentTimeMillis();
                                    Log.d("CallPluginSpeed", "Activity onActivityResumed："
                                            + (createTime - MegUtils.sCallPluginSpeedTime));
                                    // Plugin load time is what remains of the total after
                                    // env-init, logic and system time. For example, a total of
                                    // 1000 ms with env 200, logic 150 and system 50 gives 600 ms.
                                    MegUtils.sPluginLoadInitTime = createTime - MegUtils.sCallPluginSpeedTime
                                            - MegUtils.sPluginEnvInitTime - MegUtils.sApsLogicTime - MegUtils.sApsSystemTime;
                                    Log.d("CallPluginSpeed", "-------APS插件调起速度测试结果如下-------");
                                    Log.d("CallPluginSpeed", "总耗时（ms）：" + (createTime - MegUtils.sCallPluginSpeedTime));
                                    Log.d("CallPluginSpeed", "APS框架耗时：" + (MegUtils.sApsLogicTime + MegUtils.sApsSystemTime));
                                    Log.d("CallPluginSpeed", "APS插件耗时：" + (MegUtils.sPluginEnvInitTime + MegUtils.sPluginLoadInitTime));
                                    Log.d("CallPluginSpeed", "APS框架逻辑代码执行耗时：" + MegUtils.sApsLogicTime);
                                    Log.d("CallPluginSpeed", "APS框架系统代码执行耗时：" + MegUtils.sApsSystemTime);
                                    Log.d("CallPluginSpeed", "APS插件运行环境初始化耗时：" + MegUtils.sPluginEnvInitTime);
                                    Log.d("CallPluginSpeed", "APS插件主界面初始化耗时：" + MegUtils.sPluginLoadInitTime);
                                    // Framework share in percent. For example, (150 + 50) / 1000 *
                                    // 100 = 20%, which leaves 80% for the plugin. The 1.0f factor
                                    // forces float division, so a zero total yields Infinity or
                                    // NaN instead of an exception.
                                    float apsTime = (MegUtils.sApsLogicTime + MegUtils.sApsSystemTime) * 1.0f /
                                            (createTime - MegUtils.sCallPluginSpeedTime) * 100;
                                    Log.d("CallPluginSpeed", "测试结果分析，APS框架耗时占比：" + apsTime
                                            + "%，插件内耗时占比：" + (100 - apsTime) + "%");
                                    Log.d("CallPluginSpeed", "-------APS插件调起速度测试结果如上-------");
                                    // Resets the measurements after a report is printed.
                                    MegUtils.clearSpeedData();
                                }

                                ProcessCallback processCallback = PluginInvoker.getProcessCallback();
                                if(processCallback != null) {
                                    processCallback.onPluginActivityResumed(activity, false);
                                }

                                // Outside the main process, the plugin package name is read from
                                // the activity's intent extra. A missing intent, or an absent or
                                // empty extra, skips the ProcessManager notification.
                                if(!PluginInvoker.isMainProcess() && activity != null) {
                                    String packageName = null;
                                    Intent intent = activity.getIntent();
                                    if(intent != null) {
                                        packageName = intent.getStringExtra("megapp_extra_target_pacakgename");
                                    }
                                    if(!TextUtils.isEmpty(packageName)) {
                                        ProcessManager.notifyActivityResumed(packageName);
                                    }
                                }
                            }

                            @Override
                            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                                ProcessCallback processCallback = PluginInvoker.getProcessCallback();
                                if(processCallback != null) {
                                    processCallback.onPluginActivitySaveInstanceState(activity, outState, false);
                                }

                            }

                            @Override
                            public void onActivityStarted(Activity activity) {
                                ProcessCallback processCallback = PluginInvoker.getProcessCallback();
                                if(processCallback != null) {
                                    processCallback.onPluginActivityStarted(activity, false);
                                }
                            }

                            @Override
                            public void onActivityStopped(Activity activity) {
                                ProcessCallback processCallback = PluginInvoker.getProcessCallback();
                                if(processCallback != null) {
                                    processCallback.onPluginActivityStopped(activity, false);
                                }
                            }
                        };
                    MAActivity.setActivityLifecycleCallbacks(lifecycleCallbacks);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: the system does not recreate the service after killing it for a start
        // request. Clients reach it through binding.
        return Service.START_NOT_STICKY;
    }
}
