package com.baidu.megapp.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.baidu.megapp.ProxyEnvironment;
import com.baidu.megapp.install.IInstallCallBack;
import com.baidu.megapp.pm.MAPackageManager;
import com.baidu.megapp.util.ResultCallback;

/**
 * Loads a plugin and starts its components, or hands out its class loader and context. Loading
 * installs the plugin first when needed (its built-in APK), builds its environment in the
 * background and creates its application.
 */
public class TargetActivator {

    /** Result code of a failed load in the callbacks (0 is success). */
    public static final int LOAD_FAILED = -1;

    /**
     * Loads the plugin and tells callback on success (nothing is started).
     */
    public static void loadTarget(Context context, String packageName, final INewTargetLoadedCallBack callback) {
        load(context, packageName, new ResultCallback() {
            @Override
            public void onResult(boolean success, String pkgName) {
                if (success && callback != null) {
                    callback.onTargetLoaded(pkgName);
                }
            }
        });
    }

    /**
     * Loads the plugin and hands its application to callback: (0, application), or (LOAD_FAILED,
     * null).
     */
    public static void loadAndApplicationContext(Context context, String packageName,
                                                 final INewGetContextCallBack callback) {
        load(context, packageName, new ResultCallback() {
            @Override
            public void onResult(boolean success, String pkgName) {
                if (callback == null) {
                    return;
                }
                if (success) {
                    callback.onGetTargetApplicationContext(0, ProxyEnvironment.getEnvironment(pkgName).getApplication());
                } else {
                    callback.onGetTargetApplicationContext(LOAD_FAILED, null);
                }
            }
        });
    }

    /**
     * Loads the plugin and hands its class loader to callback: (0, loader), or (LOAD_FAILED,
     * null).
     */
    public static void loadAndGetClassLoader(Context context, String packageName,
                                             final INewGetClassLoaderCallback callback) {
        load(context, packageName, new ResultCallback() {
            @Override
            public void onResult(boolean success, String pkgName) {
                if (callback == null) {
                    return;
                }
                if (success) {
                    callback.onGetClassLoaderCallback(0, ProxyEnvironment.getEnvironment(pkgName).getApsClassLoader());
                } else {
                    callback.onGetClassLoaderCallback(LOAD_FAILED, null);
                }
            }
        });
    }

    /**
     * The class loader of an installed plugin, its environment built on the calling thread when
     * it isn't loaded yet; null when it can't be loaded.
     *
     * @param createApplication whether the plugin's application is created too
     */
    public static ClassLoader loadAndGetClassLoader(Context context, String packageName, boolean createApplication) {
        if (!ProxyEnvironment.createEnvironment(context, packageName)) {
            return null;
        }
        if (createApplication && !ProxyEnvironment.ensureApplication(context, packageName)) {
            return null;
        }
        return ProxyEnvironment.isLoaded(packageName)
                ? ProxyEnvironment.getEnvironment(packageName).getApsClassLoader() : null;
    }

    /**
     * Runs the intent's component (plugin package and class) in the plugin, loading it first.
     *
     * @param uniq when the plugin already shows an activity, that one is brought back instead of
     *             starting another
     */
    public static void loadTargetAndRun(Context context, Intent intent, boolean uniq) {
        intent.putExtra("megapp_extra_target_third_intent", uniq);
        ProxyEnvironment.enterProxy(context, intent);
    }

    /**
     * Runs the intent's component in the plugin, showing the creator's view while the plugin
     * loads.
     */
    public static void loadTargetAndRun(Context context, Intent intent, ILoadingViewCreator creator) {
        ProxyEnvironment.registerLoadingViewCreator(intent.getComponent().getPackageName(), creator);
        ProxyEnvironment.enterProxy(context, intent);
    }

    /**
     * Starts the plugin's main activity, showing the creator's view while the plugin loads.
     */
    public static void loadTargetAndRun(Context context, String packageName, boolean uniq, ILoadingViewCreator creator) {
        Intent intent = new Intent();
        // An empty class name runs the plugin's main activity.
        intent.setComponent(new ComponentName(packageName, ""));
        ProxyEnvironment.registerLoadingViewCreator(packageName, creator);
        loadTargetAndRun(context, intent, uniq);
    }

    /**
     * Installs the plugin when needed, builds its environment and creates its application;
     * callback hears the result (on the main thread after a build).
     */
    private static void load(final Context context, String packageName, final ResultCallback callback) {
        final Context appContext = context.getApplicationContext();
        if (ProxyEnvironment.isLoaded(packageName)) {
            callback.onResult(ProxyEnvironment.ensureApplication(appContext, packageName), packageName);
            return;
        }
        MAPackageManager.getInstance(appContext).packageAction(packageName, new IInstallCallBack() {
            @Override
            public void onPacakgeInstalled(String pkgName) {
                ProxyEnvironment.initTarget(appContext, pkgName, new ResultCallback() {
                    @Override
                    public void onResult(boolean success, String name) {
                        callback.onResult(success && ProxyEnvironment.ensureApplication(appContext, name), name);
                    }
                });
            }

            @Override
            public void onPackageInstallFail(String pkgName, String failReason, String extraInfo) {
                callback.onResult(false, pkgName);
            }
        });
    }
}
