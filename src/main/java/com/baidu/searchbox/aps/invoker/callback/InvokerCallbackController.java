/*
 * Resolves the host's InvokerCallback implementation through a process-wide singleton. getInstance
 * creates the controller once. getInvokerCallback reads a class name from the application
 * meta-data under META_DATA_NAME, instantiates it with its no-arg constructor and caches the
 * instance. If the meta-data, the name or the class is absent, or the class cannot be
 * instantiated, it falls back to DefaultInvokerCallback, so a normal return is never null.
 */
package com.baidu.searchbox.aps.invoker.callback;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.baidu.searchbox.aps.base.PluginManager;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.aps.invoker.callback.impl.DefaultInvokerCallback;

/**
 * InvokerCallback 控制器，从meta-data中加载宿主提供的实现
 */
public class InvokerCallbackController {

    private Context mAppContext;

    private static InvokerCallbackController sInstance;

    private InvokerCallback mInvokerCallback;

    private InvokerCallbackController(Context context) {
        // Keeps the application context so that the long-lived singleton does not hold on to
        // whatever context the first caller passed.
        this.mAppContext = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used; contexts passed on later calls are ignored once
     * sInstance exists.
     */
    public static synchronized InvokerCallbackController getInstance(Context context) {
        if (sInstance == null)
            sInstance = new InvokerCallbackController(context);
        return sInstance;
    }

    public synchronized InvokerCallback getInvokerCallback() {
        // The result is cached, so the meta-data lookup and reflection run at most until one
        // instance is stored, whether resolved or defaulted.
        if (mInvokerCallback == null) {
            try {
                ApplicationInfo applicationInfo = PluginManager.getApplicationInfoWithMetaData();

                if (applicationInfo != null && applicationInfo.metaData != null) {
                    String implClassName = applicationInfo.metaData.getString(InvokerCallback.META_DATA_NAME);
                    if (!TextUtils.isEmpty(implClassName)) {
                        Class<?> implClass = Class.forName(implClassName);
                        if (implClass != null) {
                            mInvokerCallback = (InvokerCallback) implClass.newInstance();
                        }
                    }
                }
            } catch (ClassNotFoundException e) {
                // Each caught failure is printed only in debug builds and leaves mInvokerCallback
                // null, so the fallback below applies.
                if (BaseConfiger.isDebug())
                    e.printStackTrace();
            } catch (InstantiationException e2) {
                if (BaseConfiger.isDebug())
                    e2.printStackTrace();
            } catch (IllegalAccessException e3) {
                if (BaseConfiger.isDebug())
                    e3.printStackTrace();
            }
        }
        // Also reached when no meta-data or class name exists.
        if (mInvokerCallback == null) {
            mInvokerCallback = new DefaultInvokerCallback();
        }
        return mInvokerCallback;
    }
}
