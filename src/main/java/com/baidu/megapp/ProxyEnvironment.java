/*
 * Keeps one loaded environment per plugin package in a static map, and sends intents aimed at
 * plugin components through host proxy activities, services and receivers. initTarget builds an
 * environment on a new thread through createEnvironment. The constructor checks the APK, reads its
 * manifest mapping, picks a data directory, builds a class loader and a Resources/Theme pair, and
 * publishes the plugin's content providers into the running ActivityThread. enterProxy queues
 * intents in cacheIntents until the plugin's application object exists. launchIntent then creates
 * that application once, drains the queue and remaps each intent to a proxy class by the target's
 * type. sLock guards the queue and the lock table, while a per-package lock guards creating and
 * removing environments.
 */
package com.baidu.megapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.IContentProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.megapp.adapter.ActivityProxyAdapter;
import com.baidu.megapp.api.ILoadingViewCreator;
import com.baidu.megapp.apktarget.ApkTargetInfo;
import com.baidu.megapp.apktarget.ApkTargetMapping;
import com.baidu.megapp.install.ApkInstaller;
import com.baidu.megapp.install.IInstallCallBack;
import com.baidu.megapp.ma.MAActivity;
import com.baidu.megapp.ma.MAApplication;
import com.baidu.megapp.ma.MAIntentService;
import com.baidu.megapp.ma.MAService;
import com.baidu.megapp.ma.Util;
import com.baidu.megapp.packing.reflect.ReflectionHelper;
import com.baidu.megapp.pm.MAPackageManager;
import com.baidu.megapp.proxy.BroadcastReceiverProxy;
import com.baidu.megapp.proxy.BroadcastReceiverProxyExt;
import com.baidu.megapp.proxy.ServiceProxy;
import com.baidu.megapp.proxy.activity.ActivityProxy;
import com.baidu.megapp.proxy.activity.RootActivity;
import com.baidu.megapp.proxy.activity.RootActivityExt;
import com.baidu.megapp.util.ClassLoaderInjectHelper;
import com.baidu.megapp.util.LogUtils;
import com.baidu.megapp.util.MegUtils;
import com.baidu.megapp.util.MethodInvoker;
import com.baidu.megapp.util.ResultCallback;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class ProxyEnvironment {

    /**
     * Environments keyed by plugin package name. createEnvironment adds an entry only when
     * construction left valid true. Writes go through synchronized(sEnvironments) while the
     * package's lock from packageLocks is held.
     */
    private static HashMap<String, ProxyEnvironment> sEnvironments = new HashMap<String, ProxyEnvironment>();
    /**
     * Intents waiting for a package's application object. A key being present means a load is
     * pending, so enterProxy appends to the list instead of starting another load. launchIntent or
     * ensureApplication removes the key once the application is created.
     */
    private static Map<String, List<Intent>> cacheIntents = new HashMap<String, List<Intent>>();
    /**
     * Loading-view creators registered per package name. A later registration for the same package
     * replaces the earlier one.
     */
    private static Map<String, ILoadingViewCreator> loadingViewCreators = new HashMap<String, ILoadingViewCreator>();
    /**
     * Packages whose application instantiation failed once in launchIntent. A second failure
     * clears the mark and tags the log entry "retry". A success clears it too.
     */
    private static Set<String> failedPackages = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Global monitor for cacheIntents, packageLocks, lazy creation of mainHandler, and the
     * check-then-publish of application state.
     */
    private static Object sLock = new Object();
    /**
     * One monitor object per package. ensurePackageLock creates it and no code here removes it, so
     * every thread locks the same object for a given package.
     */
    private static Map<String, Object> packageLocks = new HashMap<String, Object>();
    /**
     * Package names in the order they were entered, newest at the head, because push adds to the
     * front. removeActivity drops a package once its activity stack empties.
     * tryRedirectToLoadedActivity reads the order.
     */
    private static LinkedList<String> loadingStack = new LinkedList<String>();
    /**
     * Set by createTargetMapping: stays true unless the manifest metadata flag
     * megapp_cfg_data_without_prefix is true.
     */
    private boolean dataWithPrefix = true;
    private PluginClassLoader apsClassLoader;
    private Context hostContext;
    private MAApplication application;
    /**
     * Set to true together with application, under sLock, by launchIntent or ensureApplication.
     * isApplicationCreated and hasCachedOrActive read it.
     */
    private boolean applicationCreated = false;
    /**
     * This plugin's live activities, newest first, because pushActivity adds at the head.
     * dealLaunchMode and launchMainActivity rely on that order.
     */
    private LinkedList<Activity> activityStack;
    private Resources targetResources;
    private Resources.Theme targetTheme;
    private ApkTargetInfo pluginConfig;
    private AssetManager targetAssetManager;
    private String packageName;
    /**
     * Main-looper handler, created lazily by runOnUiThread under sLock.
     */
    private static Handler mainHandler;
    private File apkFile;
    /**
     * Chosen by createDataRoot. The class loader paths and getLibDir are derived from it, so it
     * must be set before createClassLoader runs.
     */
    private File dataRoot;
    private String hostPackageName;
    /**
     * Cleared by any failing setup step. createEnvironment registers the environment only if it is
     * still true.
     */
    private boolean valid = true;

    /**
     * Runs the setup steps in a fixed order, each only if the previous one succeeded: APK check,
     * manifest mapping (read by every later step), data directory, class loader, resources, then
     * providers. Providers come last because instantiating them needs both the class loader and
     * the config. A failing step sets valid to false and the remaining steps are skipped.
     * assertApkFile throws instead when debug mode is on.
     */
    private ProxyEnvironment(Context base, File apkfile) {
        if (MegUtils.isCallPluginSpeedDebug()) {
            long currentTime = System.currentTimeMillis();
            Log.d("CallPluginSpeed", "ProxyEnvironment start：" + (currentTime - MegUtils.sCallPluginSpeedTime));
            // Records the time from the shared start stamp to the constructor start. The end block
            // subtracts it so sPluginEnvInitTime holds environment setup time alone. For example,
            // a start stamp at 0, a constructor entered at 40 ms and an end at 190 ms give 190 - 0
            // - 40 = 150 ms.
            MegUtils.sApsLogicTime = currentTime - MegUtils.sCallPluginSpeedTime;
        }

        // Keeps the application context rather than base. launchIntent later casts this field to
        // Application when it attaches the plugin application.
        hostContext = base.getApplicationContext();
        this.apkFile = apkfile;
        activityStack = new LinkedList<Activity>();
        hostPackageName = base.getPackageName();

        if (assertApkFile()) {
            if (MegUtils.isCallPluginSpeedDebug()) {
                Log.d("CallPluginSpeed", "ProxyEnvironment—>assertApkFile：" + (System.currentTimeMillis() - MegUtils.sCallPluginSpeedTime));
            }
            if (createTargetMapping()) {
                if (MegUtils.isCallPluginSpeedDebug()) {
                    Log.d("CallPluginSpeed", "ProxyEnvironment—>createTargetMapping：" + (System.currentTimeMillis() - MegUtils.sCallPluginSpeedTime));
                }

                // createDataRoot has no result to check. It must run after createTargetMapping,
                // because it reads pluginConfig, and before createClassLoader, which uses
                // dataRoot.
                createDataRoot();
                if (MegUtils.isCallPluginSpeedDebug()) {
                    Log.d("CallPluginSpeed", "ProxyEnvironment—>createDataRoot：" + (System.currentTimeMillis() - MegUtils.sCallPluginSpeedTime));
                }
                if (createClassLoader()) {
                    if (MegUtils.isCallPluginSpeedDebug()) {
                        Log.d("CallPluginSpeed", "ProxyEnvironment—>createClassLoader：" + (System.currentTimeMillis() - MegUtils.sCallPluginSpeedTime));
                    }
                    if (createTargetResource()) {
                        if (MegUtils.isCallPluginSpeedDebug()) {
                            Log.d("CallPluginSpeed", "ProxyEnvironment—>createTargetResource：" + (System.currentTimeMillis() - MegUtils.sCallPluginSpeedTime));
                        }
                        publishProviders();
                        addPermissions();
                        if (MegUtils.isCallPluginSpeedDebug()) {
                            Log.d("CallPluginSpeed", "ProxyEnvironment—>addPermissions：" + (System.currentTimeMillis() - MegUtils.sCallPluginSpeedTime));
                        }
                        if (MegUtils.isCallPluginSpeedDebug()) {
                            long currentTimeMillis = System.currentTimeMillis();
                            Log.d("CallPluginSpeed", "ProxyEnvironment end：" + (currentTimeMillis - MegUtils.sCallPluginSpeedTime));
                            MegUtils.sPluginEnvInitTime = currentTimeMillis - MegUtils.sCallPluginSpeedTime - MegUtils.sApsLogicTime;
                        }
                    }
                }
            }
        }
    }

    /**
     * Throws IllegalArgumentException, never returns null, for a null or unregistered package.
     * Callers that cannot be sure the package is loaded should check isLoaded first, as
     * checkClassLoader does.
     */
    public static ProxyEnvironment getEnvironment(String packageName) {
        ProxyEnvironment env = null;

        if (packageName != null) {
            env = sEnvironments.get(packageName);
        }

        if (env == null) {
            throw new IllegalArgumentException(packageName + " not loaded, Make sure you have call the init method!");
        }

        return env;
    }

    /**
     * Turns each intent into its URI string and collects them in a JSON array; deserializeIntents
     * reverses this. A null list gives null, and an empty list gives "[]".
     */
    public static String serializeIntents(List<Intent> intents) {
        if (intents == null) {
            return null;
        }

        JSONArray array = new JSONArray();
        for (Intent intent : intents) {
            array.put(intent.toURI());
        }
        return array.toString();
    }

    /**
     * Entry point for starting any plugin component. If the plugin's application already exists,
     * the intent goes straight to launchIntent. If a load is already pending, the intent only
     * joins the queue. Otherwise a new queue is started and the plugin is either installed and
     * initialized in the background (silent mode) or a root proxy activity is started to drive
     * loading.
     */
    public static void enterProxy(final Context context, final Intent intent) {
        if (MegUtils.isDebug()) {
            Log.e("ProxyEnvironment", "enterProxy: " + intent.toURI());
        }
        // The intent must carry an explicit component, and its package selects the plugin.
        String packageName = intent.getComponent().getPackageName();

        if (TextUtils.isEmpty(packageName)) {
            if (MegUtils.isDebug()) {
                Log.e("ProxyEnvironment", "ProxyEnvironment enterProxy but the packageName is null.");
            }
            throw new RuntimeException("*** loadTarget with null packagename!");
        }

        boolean isEnterProxy = false;


        // The check for a pending queue and the creation of a new one happen atomically. Only the
        // first caller for a package that is not yet up starts a load, and later callers append
        // and return.
        synchronized (sLock) {

            List<Intent> currentIntents = cacheIntents.get(packageName);

            if (MegUtils.isDebug()) {
                Log.e("ProxyEnvironment", "enterProxy: packageName=" + packageName);
            }

            if (currentIntents != null) {//有缓存的时候
                // A reboot intent goes to the front of the queue so it is handled first when
                // launchIntent drains it. Other intents keep arrival order.
                boolean isReboot = intent.getBooleanExtra("megapp_extra_target_isReboot", false);
                if (isReboot) {
                    if (MegUtils.isDebug()) {
                        Log.e("ProxyEnvironment", "enterProxy: add 0");
                    }
                    currentIntents.add(0, intent);
                } else {
                    if (MegUtils.isDebug()) {
                        Log.e("ProxyEnvironment", "enterProxy: add end");
                    }
                    currentIntents.add(intent);
                }
                // A load is already in progress, and launchIntent will pick up this intent when it
                // drains the queue.
                return;
            }


            if (MegUtils.isDebug()) {
                Log.e("ProxyEnvironment", "enterProxy: cacheIntents == null");
            }


            // isApplicationCreated takes sLock again, which is allowed because Java monitors are
            // reentrant. When the application exists, no queue is made and the intent is launched
            // directly below.
            isEnterProxy = isApplicationCreated(packageName);
            if (!isEnterProxy) {
                List<Intent> intents = new ArrayList<Intent>();
                intents.add(intent);

                cacheIntents.put(packageName, intents);
            }
        }

        if (MegUtils.isDebug()) {
            Log.e("ProxyEnvironment", "enterProxy: isEnterProxy=" + isEnterProxy);
        }

        if (isEnterProxy) {
            ProxyEnvironment.launchIntent(context, intent);
        } else {
            // Silent mode skips the proxy activity. MAPackageManager provides the package,
            // initTarget builds the environment in the background, and launchIntent then drains
            // the queue. On failure the queue is dropped, and a TARGET_LOADED intent is still sent
            // to launchIntent with status code -1 when initialization fails or -2 when
            // installation fails, so launchIntent broadcasts that status.
            boolean slience = intent.getBooleanExtra("megapp_extra_target_redirect_isSilence", false);
            if (slience) {
                MAPackageManager.getInstance(context.getApplicationContext()).packageAction(packageName, new IInstallCallBack() {
                    @Override
                    public void onPacakgeInstalled(String packageName) {
                        ProxyEnvironment.initTarget(context.getApplicationContext(), packageName, new ResultCallback() {
                            @Override
                            public void onResult(boolean success, String pkgName) {
                                if (!success) {
                                    ProxyEnvironment.removeCacheIntents(context, pkgName);
                                    if (TextUtils.equals(intent.getAction(), "com.baidu.megapp.action.TARGET_LOADED")) {
                                        intent.putExtra("megapp_extra_target_loaded_status_code", -1);
                                        ProxyEnvironment.launchIntent(context, intent);
                                    }
                                } else {
                                    ProxyEnvironment.launchIntent(context, intent);
                                }
                            }
                        });
                    }

                    @Override
                    public void onPackageInstallFail(String failedPackage, String errorType, String reason) {
                        if (MegUtils.isDebug()) {
                            Log.e("ProxyEnvironment", "onCreate: onPackageInstallFail " + failedPackage + " reason " + reason);
                        }
                        removeCacheIntents(context, failedPackage);
                        if (TextUtils.equals(intent.getAction(), "com.baidu.megapp.action.TARGET_LOADED")) {
                            intent.putExtra("megapp_extra_target_loaded_status_code", -2);
                            ProxyEnvironment.launchIntent(context, intent);
                        }
                    }
                });
            } else {

                // When no existing plugin activity can be brought back, a copy of the intent is
                // sent to a root proxy activity carrying the plugin package and the original
                // target class.
                if (!tryRedirectToLoadedActivity(context, packageName, intent.getBooleanExtra("megapp_extra_target_third_intent", false))) {
                    Intent proxyIntent = new Intent(intent);
                    boolean isUseExt = Util.isUseExt(context.getApplicationContext(), proxyIntent);

                    String cPackageName = context.getPackageName();
                    String curProcessName = com.baidu.megapp.util.ProcessUtils.getProcessName(context.getApplicationContext());
                    boolean isMainProcess =  TextUtils.equals(cPackageName, curProcessName);
                    if (MegUtils.isDebug()) {
                        Log.e("ProxyEnvironment", "enterProxy: cPackageName=" + cPackageName + " curProcessName=" + curProcessName);
                        Log.e("ProxyEnvironment", "enterProxy: isUseExt=" + isUseExt + " isMainProcess=" + isMainProcess);
                    }

                    // The pending queue is moved out of cacheIntents and serialized into the
                    // megapp_extra_target_intents extra only when isUseExt equals isMainProcess.
                    // For example, true/true or false/false moves it, and true/false leaves it in
                    // this process's map.
                    if (isUseExt == isMainProcess) {
                        synchronized (sLock) {
                            List<Intent> intents = cacheIntents.remove(packageName);
                            String intentsStr = serializeIntents(intents);
                            proxyIntent.putExtra("megapp_extra_target_intents", intentsStr);
                        }
                    }

                    if (isUseExt) {
                        proxyIntent.setClass(context, RootActivityExt.class);
                    } else {
                        proxyIntent.setClass(context, RootActivity.class);
                    }

                    // Starting an activity from a non-Activity context requires
                    // FLAG_ACTIVITY_NEW_TASK on Android.
                    if (!(context instanceof Activity)) {
                        proxyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    // The root activity receives the plugin package, MAActivity as the activity to
                    // host, and the originally requested class as the redirect target.
                    proxyIntent.putExtra("megapp_extra_target_pacakgename", packageName);
                    proxyIntent.putExtra("megapp_extra_target_activity", MAActivity.class.getName());
                    proxyIntent.putExtra("megapp_extra_target_redirect_activity", intent.getComponent().getClassName());

                    context.startActivity(proxyIntent);
                }
            }
        }
    }

    /**
     * Only acts on TARGET_LOADED intents. A copy has its component cleared and its package set to
     * the host, so the broadcast is delivered by action within the host app and gated by the
     * permission MAPackageManager returns.
     */
    private static void sendLoadedStatus(Context context, Intent intent, String packageName, int statusCode) {
        if (TextUtils.equals(intent.getAction(), "com.baidu.megapp.action.TARGET_LOADED")) {
            Intent intent2 = new Intent(intent);
            intent2.setComponent(null);
            intent2.putExtra("megapp_extra_target_loaded_status_code", statusCode);
            intent2.putExtra("megapp_extra_target_pacakgename", packageName);
            intent2.setPackage(context.getPackageName());
            context.sendBroadcast(intent2, MAPackageManager.getBroadcastPermission(context));
        }
    }

    /**
     * Drops the pending queue for a package under sLock; a null package is ignored.
     */
    public static void removeCacheIntents(Context context, String packageName) {
        if (packageName != null) {
            synchronized (sLock) {
                cacheIntents.remove(packageName);
            }
        }
    }

    /**
     * Each call starts a new thread that runs createEnvironment, then delivers the result to the
     * callback on the main thread. Repeated calls for a loaded package find the existing entry
     * under the package lock and report true without rebuilding.
     */
    public static void initTarget(final Context context, final String packageName, final ResultCallback callback) {
        if (MegUtils.isCallPluginSpeedDebug()) {
            Log.d("CallPluginSpeed", "initTarget：" + (System.currentTimeMillis() - MegUtils.sCallPluginSpeedTime));
        }

        Runnable loadTask = new Runnable() {
            @Override
            public void run() {
                if (MegUtils.isCallPluginSpeedDebug()) {
                    Log.d("CallPluginSpeed", "initTarget—>run start：" + (System.currentTimeMillis() - MegUtils.sCallPluginSpeedTime));
                }
                final boolean result = createEnvironment(context, packageName);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This runnable runs on the main thread through runOnUiThread, so the
                        // priority change applies to that thread.
                        android.os.Process.setThreadPriority(-1);
                        if (MegUtils.isCallPluginSpeedDebug()) {
                            Log.d("CallPluginSpeed", "initTarget—>runOnUiThread：" + (System.currentTimeMillis() - MegUtils.sCallPluginSpeedTime));
                        }
                        if (callback != null) {
                            callback.onResult(result, packageName);
                        }
                    }
                });
                if (MegUtils.isCallPluginSpeedDebug()) {
                    Log.d("CallPluginSpeed", "initTarget—>run end：" + (System.currentTimeMillis() - MegUtils.sCallPluginSpeedTime));
                }
            }
        };

        new Thread(loadTask).start();
    }

    /**
     * Restarts the class of the list's first element, which is the most recently pushed activity.
     * The list must not be empty; both callers check this before calling.
     */
    private static void launchMainActivity(Context context, LinkedList<Activity> activityList) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(context, activityList.getFirst().getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * A null package name is ignored; a non-null one replaces any earlier creator.
     */
    public static void registerLoadingViewCreator(String packageName, ILoadingViewCreator loadingViewCreator) {
        if (packageName != null) {
            loadingViewCreators.put(packageName, loadingViewCreator);
        }
    }

    /**
     * Replaces the whole pending queue for the package under sLock.
     */
    public static void putCacheIntents(String packageName, List<Intent> intentList) {
        synchronized (sLock) {
            cacheIntents.put(packageName, intentList);
        }
    }

    /**
     * Returns true only when an already running plugin activity was brought forward instead of
     * launching anew. The first entry for a package pushes it and returns false. If the package
     * was entered before but is not the newest, every package entered after it has its activities
     * finished, and its own newest activity is relaunched. If it is already the newest, it is
     * relaunched only for a third-party intent. For example, with stack [C, B, A], entering B
     * finishes C's activities and relaunches B's top activity.
     */
    private static boolean tryRedirectToLoadedActivity(Context context, String packageName, boolean isThirdIntent) {
        boolean result = false;
        if (!loadingStack.contains(packageName)) {
            loadingStack.push(packageName);
        } else {
            ProxyEnvironment env = sEnvironments.get(packageName);

            // The head of loadingStack is the most recently entered package.
            if (!loadingStack.getFirst().equals(packageName)) {
                // Walks from the newest entry until the requested package, so only packages
                // entered after it are finished.
                for (String pName : loadingStack) {
                    if (packageName.equals(pName)) {
                        break;
                    } else {
                        ProxyEnvironment environment = sEnvironments.get(pName);
                        if (environment != null) {
                            environment.finishAllActivities();
                        }
                    }
                }

                // The queue is dropped because the relaunched activity replaces whatever was
                // waiting.
                if (env != null && !env.activityStack.isEmpty()) {
                    cacheIntents.remove(packageName);
                    launchMainActivity(context, env.activityStack);
                    result = true;
                }

            } else {
                if (isThirdIntent) {
                    if (env != null && !env.activityStack.isEmpty()) {
                        cacheIntents.remove(packageName);
                        launchMainActivity(context, env.activityStack);
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Walks from the plugin's underlying loader up its parent chain and returns true if
     * classLoader appears on it. The walk stops with false at a null parent or at a loader that is
     * its own parent. An empty, unloaded or config-less package gives false.
     */
    public static boolean checkClassLoader(String packageName, ClassLoader classLoader) {
        boolean result = false;
        if (!TextUtils.isEmpty(packageName) && isLoaded(packageName)) {
            ProxyEnvironment env = ProxyEnvironment.getEnvironment(packageName);
            if (env.getPluginConfig() != null) {
                ClassLoader c = env.getApsClassLoader().getLoader();
                while (true) {
                    if (MegUtils.isDebug()) {
                        Log.d("ProxyEnvironment", "checkClassLoader: c=" + (c == null ? "null" : c.getClass()));
                    }
                    if (c == null) {
                        result = false;
                        break;
                    } else if (c == classLoader) {
                        result = true;
                        break;
                    } else {
                        ClassLoader parent = c.getParent();
                        if (c == parent) {
                            result = false;
                            break;
                        }
                        c = parent;
                    }
                }

            }
        }

        return result;
    }

    /**
     * Unless isForce is set, it refuses (returns false) while the package has a queued launch or a
     * created application. Otherwise it calls onTerminate if the application was created, hands
     * the class loader to detachClassLoader and removes the entry. An environment whose
     * application field is unset is left in the map and the call still returns true. Locks nest as
     * sLock, then the package lock, then sEnvironments.
     */
    public static boolean destroyEnvironment(String packageName, boolean isForce) {
        boolean result = true;
        if (packageName != null) {
            synchronized (sLock) {
                if (isForce || !hasCachedOrActive(packageName)) {
                    ProxyEnvironment env = sEnvironments.get(packageName);
                    if (env != null && env.application != null) {
                        if (env.applicationCreated) {
                            env.application.onTerminate();
                        }
                        env.detachClassLoader();
                        Object lock = packageLocks.get(packageName);
                        synchronized (lock) {
                            if (sEnvironments.containsKey(packageName)) {
                                synchronized (sEnvironments) {
                                    sEnvironments.remove(packageName);
                                }
                            }
                        }
                    } else {
                        result = true;
                    }
                } else {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Creates the main-looper handler once, under sLock. Code already on the main thread runs
     * synchronously, so a main-thread caller sees the callback before this returns; other threads
     * post it.
     */
    private static void runOnUiThread(Runnable run) {
        synchronized (sLock) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }

        Thread curThread = Thread.currentThread();
        Thread mainThread = Looper.getMainLooper().getThread();
        if (curThread != mainThread) {
            mainHandler.post(run);
        } else {
            run.run();
        }
    }

    /**
     * Each provider is loaded through the plugin class loader and attached to the host Application
     * taken from ActivityThread. A ContentProviderHolder is built by reflection and registered
     * with installProviderAuthoritiesLocked, and the result is added to mLocalProviders and
     * mLocalProvidersByName so the host process resolves it locally. Every exception is caught per
     * provider, with a stack trace only in debug, so one failing provider does not stop the rest.
     */
    @SuppressWarnings("unchecked")
    private void installProviders(List<ProviderInfo> providers) {
        for (ProviderInfo provider : providers) {
            if (MegUtils.isDebug()) {
                Log.i("ProxyEnvironment", "Pub " + provider.authority + ": " + provider.name);
            }
            try {
                ReflectionHelper rtHelper = ReflectionHelper.forObject(ActivityThread.currentActivityThread());
                Context c = (Context) rtHelper.callNoArgs("getApplication").get();
                // Throwing here jumps to the catch below and skips only this provider.
                if (c == null) {
                    Log.w("ProxyEnvironment", "Unable to get context for package " + packageName + " while loading content provider " + provider.name);
                    throw new NullPointerException();
                }
                // The provider class must have a public no-argument constructor and extend
                // ContentProvider, otherwise the catches below skip it.
                ContentProvider cp = (ContentProvider) apsClassLoader.loadClass(provider.name).newInstance();
                IContentProvider prv = (IContentProvider) ReflectionHelper.forObject(cp).callNoArgs("getIContentProvider").get();
                if (prv == null) {
                    Log.e("ProxyEnvironment", "Failed to instantiate class " + provider.name + " from sourceDir " + provider.applicationInfo.sourceDir);
                    throw new NullPointerException();
                }
                if (MegUtils.isDebug()) {
                    Log.v("ProxyEnvironment", "Instantiating local provider " + provider.name);
                }
                // ContentProvider.attachInfo stores the context and info and then calls the
                // provider's onCreate, so plugin code runs here.
                cp.attachInfo(c, provider);
                // The ActivityThread provider tables are changed while its mProviderMap monitor is
                // held.
                Object lock = rtHelper.readField("mProviderMap");
                synchronized (lock) {
                    if (MegUtils.isDebug()) {
                        Log.v("ProxyEnvironment", "Checking to add " + prv + " / " + provider.name);
                    }
                    IBinder prvBinder = prv.asBinder();
                    ComponentName cName = new ComponentName(provider.packageName, provider.name);
                    Map<ComponentName, Object> lmap = (Map<ComponentName, Object>) rtHelper.readField("mLocalProvidersByName");
                    Object ch = null;
                    // The holder class is nested in IActivityManager below API 26 and standalone
                    // from 26. Both branches set the same two fields before registering.
                    if (Build.VERSION.SDK_INT >= 26) {
                        ReflectionHelper holder = ReflectionHelper.forName("android.app.ContentProviderHolder").create(new Object[]{provider});
                        holder.setField("provider", prv);
                        holder.setField("noReleaseNeeded", Boolean.valueOf(true));
                        ch = rtHelper.callMethod("installProviderAuthoritiesLocked", new Object[]{prv, cp, holder.get()}).get();
                    } else {
                        // The IActivityManager holder class only exists below API 26
                        ReflectionHelper holder = ReflectionHelper.forName("android.app.IActivityManager$ContentProviderHolder").create(new Object[]{provider});
                        holder.setField("provider", prv);
                        holder.setField("noReleaseNeeded", Boolean.valueOf(true));
                        ch = rtHelper.callMethod("installProviderAuthoritiesLocked", new Object[]{prv, cp, holder.get()}).get();
                    }
                    // The same holder object is stored twice: keyed by the provider's binder here,
                    // and by component name in mLocalProvidersByName.
                    Map<?, ?> map2 = (Map<?, ?>) rtHelper.readField("mLocalProviders");
                    ((Map<IBinder, Object>) map2).put(prvBinder, ch);

                    lmap.put(cName, ch);
                }

            } catch (NullPointerException e) {
                if (MegUtils.isDebug()) {
                    e.printStackTrace();
                }
            } catch (ClassNotFoundException e) {
                if (MegUtils.isDebug()) {
                    e.printStackTrace();
                }
            } catch (IllegalAccessException e) {
                if (MegUtils.isDebug()) {
                    e.printStackTrace();
                }
            } catch (InstantiationException e) {
                if (MegUtils.isDebug()) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                if (MegUtils.isDebug()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Launches one intent, or the whole pending queue, into the plugin. On first use it creates
     * and starts the plugin application. Then each queued intent is routed by its target class:
     * services to a proxy service, receivers to a broadcast, and everything else to a proxy
     * activity. Returns true if any intent took the activity path, including one that was
     * redirected to an existing activity.
     */
    public static boolean launchIntent(final Context context, Intent proxyIntent) {
        boolean isLaunchActivity = false;

        if (MegUtils.isCallPluginSpeedDebug()) {
            long currentTimeMillis = System.currentTimeMillis();
            Log.d("CallPluginSpeed", "launchIntent start：" + (currentTimeMillis - MegUtils.sCallPluginSpeedTime));
            MegUtils.sApsLogicTime = currentTimeMillis - MegUtils.sCallPluginSpeedTime - MegUtils.sPluginEnvInitTime;
        }
        if (MegUtils.isDebug()) {
            Log.e("ProxyEnvironment", "launchIntent: " + proxyIntent.toURI());
        }
        String packageName = proxyIntent.getComponent().getPackageName();

        // A TARGET_LOADED intent with a non-zero status is a failure report from enterProxy. The
        // queue is dropped and the status is broadcast without touching the environment.
        if (TextUtils.equals(proxyIntent.getAction(), "com.baidu.megapp.action.TARGET_LOADED")) {
            int statusCode = proxyIntent.getIntExtra("megapp_extra_target_loaded_status_code", 0);
            if (statusCode != 0) {
                removeCacheIntents(context, packageName);
                sendLoadedStatus(context, proxyIntent, packageName, statusCode);
                return isLaunchActivity;
            }
        }

        // The environment was removed while the launch was pending. The queue is dropped and
        // status code -1000000 is broadcast.
        ProxyEnvironment env = sEnvironments.get(packageName);
        List<Intent> intents = null;
        if (env == null) {
            removeCacheIntents(context, packageName);
            sendLoadedStatus(context, proxyIntent, packageName, -1000000);
            if (MegUtils.isDebug()) {
                Log.e("ProxyEnvironment", "ProxyEnvironment ### launchIntent while env removed!");
            }
            LogUtils.log("MegLocalLogTracker", " ProxyEnvironment launchIntent env is null.");
            return isLaunchActivity;
        }

        // First launch: the application object is created and started once.
        if (!env.applicationCreated && env.application == null) {
            String targetAppCls = env.pluginConfig.getApplicationClassName();
            MAApplication mAapp;
            try {
                // No application class, an empty one, or plain android.app.Application all use the
                // default MAApplication.
                if (targetAppCls == null || "".equals(targetAppCls)
                        || Application.class.getName().equals(targetAppCls)) {
                    mAapp = new MAApplication();
                    if (MegUtils.isDebug()) {
                        Log.e("ProxyEnvironment", "ProxyEnvironment launchIntent MAApplication new MAApplication.");
                    }

                    // 第一次初始化完成，清除failedPkg记录
                    if (failedPackages.contains(packageName)) {
                        failedPackages.remove(packageName);
                    }

                    if (MegUtils.isCallPluginSpeedDebug()) {
                        Log.d("CallPluginSpeed", "megapp—>Application：" + (System.currentTimeMillis() - MegUtils.sCallPluginSpeedTime));
                    }
                } else {
                    // The plugin's class must extend MAApplication. asSubclass throws
                    // ClassCastException otherwise, which the catch below handles as a failure.
                    mAapp = env.apsClassLoader.loadClass(targetAppCls).asSubclass(MAApplication.class).newInstance();

                    if (MegUtils.isCallPluginSpeedDebug()) {
                        Log.d("CallPluginSpeed", "plugin—>Application：" + (System.currentTimeMillis() - MegUtils.sCallPluginSpeedTime));
                    }

                    // 第一次初始化完成，清除failedPkg记录
                    if (failedPackages.contains(packageName)) {
                        failedPackages.remove(packageName);
                    }
                }
            } catch (Exception e) {
                String desc = "";
                if (failedPackages.contains(packageName)) {
                    desc = "retry";
                    failedPackages.remove(packageName);
                } else {
                    failedPackages.add(packageName);
                }
                if (MegUtils.isDebug()) {
                    Log.e("ProxyEnvironment", "ProxyEnvironment #launchIntent MAApplication newInstance exception:" + Log.getStackTraceString(e));
                }
                String loaderLog = ", apsClassLoader:" + env.apsClassLoader + ","
                        + "pathClassLoader:" + env.apsClassLoader.getLoader();

                LogUtils.log("MegLocalLogTracker", "ProxyEnvironment launchIntent MAApplication newInstance "
                        + desc + " className:" + targetAppCls + ", packageName：" + packageName
                        + loaderLog + " exception:" + Log.getStackTraceString(e));

                removeCacheIntents(context, packageName);
                sendLoadedStatus(context, proxyIntent, packageName, -3);

                Object packageLock = ProxyEnvironment.getPackageLock(packageName);
                synchronized (packageLock) {
                    if (ProxyEnvironment.sEnvironments.containsKey(packageName)) {
                        synchronized (sEnvironments) {
                            ProxyEnvironment.sEnvironments.remove(packageName);
                        }
                        /**
                         * packgeLocks中的packageName和object不要删除，这个packageLocks是用来加锁的
                         */
                    }
                }
                // Build a fresh environment for the next attempt
                ProxyEnvironment.createEnvironment(context, packageName);
                return isLaunchActivity;
            }

            // The plugin application is attached to the host Application and its onCreate runs
            // outside sLock, so plugin startup code does not run while the global lock is held.
            mAapp.setApplicationProxy((Application) env.hostContext);
            mAapp.setTargetPackageName(packageName);
            mAapp.onCreate();

            if (MegUtils.isCallPluginSpeedDebug()) {
                Log.d("CallPluginSpeed", "Application—>onCreate：" + (System.currentTimeMillis() - MegUtils.sCallPluginSpeedTime));
            }

            // If another thread removed or replaced the environment during onCreate, this
            // application is discarded. Otherwise the application is published and the queue is
            // taken under sLock. Because enterProxy checks the queue and isApplicationCreated
            // under that same lock, any intent arriving later is launched directly rather than
            // left in a queue nobody drains.
            synchronized (sLock) {
                if (sEnvironments.get(packageName) != env) {
                    // 当env不相同了，抛弃此次实例化
                    if (MegUtils.isDebug()) {
                        Log.e("ProxyEnvironment", "launchIntent: env different!!!!!");
                    }
                    return isLaunchActivity;
                }
                env.application = mAapp;
                env.applicationCreated = true;
                intents = cacheIntents.remove(packageName);
            }
        }

        // With the application already present, or with no queue, only the intent passed in is
        // launched.
        if (intents == null) {
            intents = new ArrayList<Intent>();
            intents.add(proxyIntent);
        }

        for (Intent intent : intents) {
            String targetClsName = "";

            if (intent.getComponent() != null) {
                targetClsName = intent.getComponent().getClassName();
            }

            // Stub entries stand for "just load the plugin" and start nothing. An intent without a
            // component targets the plugin's main activity.
            if (TextUtils.equals(targetClsName, "megapp_loadtarget_stub")) {
                continue;
            } else if (TextUtils.isEmpty(targetClsName)) {
                targetClsName = env.getPluginConfig().getMainActivityName();
            }
            Class<?> targetClass;
            try {
                // If the class cannot be loaded, it falls back to MAActivity, so the intent takes
                // the activity path below.
                targetClass = env.apsClassLoader.loadClass(targetClsName);
            } catch (Exception e) {
                targetClass = MAActivity.class;
                if (MegUtils.isDebug()) {
                    Log.v("ProxyEnvironment", "ProxyEnvironment #launchIntent loadClass targetClass = MAActivity.class exception："
                            + e.getMessage());
                }
                LogUtils.log("MegLocalLogTracker", "ProxyEnvironment launchIntent packageName:" + packageName + " targetClassName:" + targetClsName + " dexClassLoader.loadClass Exception:" + e.getMessage());
            }
            // Service targets are redirected to the resolved proxy service class and started. The
            // service remap leaves the intent unchanged if the service is not declared in the
            // plugin manifest.
            if (MAIntentService.class.isAssignableFrom(targetClass)
                    || MAService.class.isAssignableFrom(targetClass)) {

                env.remapStartServiceIntentWithClass(intent, targetClsName);
                context.startService(intent);

            } else if (BroadcastReceiver.class.isAssignableFrom(targetClass)) {
                if (MegUtils.isCallPluginSpeedDebug()) {
                    long currentTimeMillis = System.currentTimeMillis();
                    Log.d("CallPluginSpeed", "launchIntent—>sent init over broadcast：" + (currentTimeMillis - MegUtils.sCallPluginSpeedTime));
                }

                // Receiver targets become a broadcast with no component, limited to the host
                // package and tagged with the plugin package name.
                Intent broadcastIntent = new Intent(intent);
                broadcastIntent.setComponent(null);
                broadcastIntent.putExtra("megapp_extra_target_pacakgename", packageName);
                broadcastIntent.setPackage(context.getPackageName());
                context.sendBroadcast(broadcastIntent);
            } else {

                // Activity targets are brought forward if already running, otherwise remapped to a
                // proxy activity and started. The declared launch mode is handled in
                // remapStartActivityIntent.
                if (!tryRedirectToLoadedActivity(context, packageName, intent.getBooleanExtra("megapp_extra_target_third_intent", false))) {
                    Intent intent2 = new Intent(intent);
                    intent2.setClass(context, ActivityProxy.class);
                    if (!(context instanceof Activity)) {
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    env.remapStartActivityIntent(intent2, targetClsName);
                    context.startActivity(intent2);
                }
                // Set even when the activity was redirected rather than started. For example, a
                // queue of [stub, receiver, activity] skips the stub, broadcasts for the receiver,
                // starts the activity, and returns true.
                isLaunchActivity = true;
            }
        }

        if (MegUtils.isCallPluginSpeedDebug()) {
            long currentTimeMillis = System.currentTimeMillis();
            Log.d("CallPluginSpeed", "load plugin over：" + (currentTimeMillis - MegUtils.sCallPluginSpeedTime));
            MegUtils.sPluginEnvInitTime = currentTimeMillis - MegUtils.sCallPluginSpeedTime - MegUtils.sApsLogicTime;
        }

        return isLaunchActivity;
    }

    /**
     * Reads under sLock, so it agrees with enterProxy's view of the queue. A null package gives
     * false.
     */
    public static boolean hasCacheIntents(Context context, String packageName) {
        boolean result = false;

        if (packageName == null) {
            result = false;
        } else {
            synchronized (sLock) {
                result = cacheIntents.containsKey(packageName);
            }
        }

        return result;
    }

    /**
     * Only checks for a registered environment; the plugin's application may not exist yet.
     */
    public static boolean isLoaded(String packageName) {
        boolean result = false;

        if (packageName == null) {
            result = false;
        } else {
            result = sEnvironments.containsKey(packageName);
        }

        return result;
    }

    /**
     * Pending and loaded names are both appended, so a package that is queued and loaded at once
     * appears twice.
     */
    public static List<String> getLoadedPackageNames() {
        List<String> list = new ArrayList<String>();
        list.addAll(cacheIntents.keySet());
        list.addAll(sEnvironments.keySet());

        return list;
    }

    /**
     * Creates the plugin application without launching any intent. Returns true if it already
     * existed. Returns false if the environment is missing, instantiation failed (the environment
     * is then removed but not rebuilt), or the environment was replaced during onCreate. Unlike
     * launchIntent it broadcasts no status and does not touch failedPackages.
     */
    public static boolean ensureApplication(Context context, String packageName) {

        boolean result = false;

        ProxyEnvironment env = sEnvironments.get(packageName);
        if (env == null) {
            return result;
        }
        if (env.applicationCreated || env.application != null) {
            return true;
        }

        String targetAppCls = env.pluginConfig.getApplicationClassName();
        MAApplication mAapp;

        try {
            if (targetAppCls == null || "".equals(targetAppCls)
                    || Application.class.getName().equals(targetAppCls)) {
                mAapp = new MAApplication();
            } else {
                mAapp = env.apsClassLoader.loadClass(targetAppCls).asSubclass(MAApplication.class).newInstance();
            }
        } catch (Exception e) {
            Object packageLock = ProxyEnvironment.getPackageLock(packageName);
            synchronized (packageLock) {
                if (ProxyEnvironment.sEnvironments.containsKey(packageName)) {
                    synchronized (sEnvironments) {
                        ProxyEnvironment.sEnvironments.remove(packageName);
                    }
                    /**
                     * packgeLocks中的packageName和object不要删除，这个packageLocks是用来加锁的
                     */
                }
            }
            return false;
        }

        mAapp.setApplicationProxy((Application) env.hostContext);
        mAapp.setTargetPackageName(packageName);
        mAapp.onCreate();

        synchronized (sLock) {
            if (sEnvironments.get(packageName) != env) {
                // 当env不相同了，抛弃此次实例化
                return false;
            }

            env.application = mAapp;
            env.applicationCreated = true;
            // The pending queue is discarded here, not launched.
            cacheIntents.remove(packageName);
        }

        return true;
    }

    /**
     * Read under sLock so it agrees with the publish step in launchIntent and ensureApplication. A
     * null or unloaded package gives false.
     */
    public static boolean isApplicationCreated(String packageName) {
        if (packageName == null) {
            return false;
        }

        synchronized (sLock) {
            ProxyEnvironment env = sEnvironments.get(packageName);
            return (env != null && env.applicationCreated);
        }
    }

    public static ILoadingViewCreator getLoadingViewCreator(String packageName) {
        if (packageName == null) {
            return null;
        }

        return loadingViewCreators.get(packageName);
    }

    /**
     * Builds and registers the environment at most once per package. Construction runs while the
     * package's lock is held, so concurrent callers for one package build a single instance, and a
     * call that finds the entry already present returns true. Returns false when no installed APK
     * exists or construction left the environment invalid.
     */
    public static boolean createEnvironment(Context context, String packageName) {
        boolean result = true;
        ensurePackageLock(packageName);
        Object packageLock = getPackageLock(packageName);

        synchronized (packageLock) {
            if (!sEnvironments.containsKey(packageName)) {
                File targetFile = ApkInstaller.getInstalledApkFile(context, packageName);
                if (targetFile != null) {
                    ProxyEnvironment env = new ProxyEnvironment(context, targetFile);
                    // packageName is assigned only after the constructor returns. Setup steps
                    // inside the constructor see it as null and use pluginConfig.getPackageName()
                    // instead.
                    env.packageName = packageName;

                    if (env.valid) {
                        synchronized (sEnvironments) {
                            sEnvironments.put(packageName, env);
                        }
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Per-plugin directory under the megapp root path, named by package name.
     */
    public static File getTargetDir(Context context, String packageName) {
        return new File(ApkInstaller.getMegappRootPath(context), packageName);
    }

    /**
     * Never returns null. An unparsable JSON string gives an empty list, and a single bad URI is
     * skipped while the others are kept. The flag value 0 matches the plain toURI() used by
     * serializeIntents.
     */
    public static List<Intent> deserializeIntents(String intents) {
        List<Intent> result = new ArrayList<Intent>();
        if (!TextUtils.isEmpty(intents)) {
            try {
                JSONArray array = new JSONArray(intents);

                for (int i = 0; i < array.length(); i++) {
                    String uri = array.getString(i);
                    try {
                        Intent intent = Intent.parseUri(uri, 0);
                        result.add(intent);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Removes the entry under the package lock without calling onTerminate or detaching the class
     * loader, unlike destroyEnvironment.
     */
    public static void removeEnvironment(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            Object packageLock = getPackageLock(packageName);
            synchronized (packageLock) {
                if (sEnvironments.containsKey(packageName)) {
                    synchronized (sEnvironments) {
                        sEnvironments.remove(packageName);
                    }
                }
            }
        }
    }

    /**
     * True while the package has a pending queue or a created application; destroyEnvironment uses
     * it to refuse unforced removal.
     */
    private static boolean hasCachedOrActive(String packageName) {
        boolean result = false;

        if (packageName != null) {
            boolean cached = cacheIntents.containsKey(packageName);
            result = cached;
            if (sEnvironments.containsKey(packageName)) {
                ProxyEnvironment env = sEnvironments.get(packageName);
                if (env.applicationCreated) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * The first check avoids taking sLock in the common case. The second check, under sLock, makes
     * sure two racing callers cannot install two different lock objects for one package.
     */
    private static void ensurePackageLock(String packageName) {
        if (!packageLocks.containsKey(packageName)) {
            synchronized (sLock) {
                if (!packageLocks.containsKey(packageName)) {
                    packageLocks.put(packageName, new Object());
                }
            }
        }
    }

    /**
     * The package's lock object, read under sLock.
     */
    private static Object getPackageLock(String packageName) {
        synchronized (sLock) {
            return packageLocks.get(packageName);
        }
    }

    /**
     * Requires dataRoot to be set, so it is valid only after createDataRoot.
     */
    private File getLibDir() {
        return new File(this.dataRoot, "lib");
    }

    /**
     * The file must exist as a regular file whose name ends in ".apk". In debug mode a bad file
     * throws; otherwise the environment is marked invalid.
     */
    private boolean assertApkFile() {

        if (!this.apkFile.isFile() || !this.apkFile.getName().endsWith(".apk")) {
            if (MegUtils.isDebug()) {
                throw new IllegalArgumentException("Target file is not an apk.");
            } else {
                valid = false;
                return false;
            }
        }

        return true;
    }

    private void createDataRoot() {
        // With metadata megapp_cfg_datainhost true, the plugin shares the host's data directory,
        // the parent of the host files dir. Otherwise it gets its own directory from getTargetDir.
        // The chosen path is written back into pluginConfig as the plugin's data dir.
        if (this.pluginConfig != null && this.pluginConfig.getMetaData() != null && pluginConfig.getMetaData().getBoolean("megapp_cfg_datainhost")) {
            this.dataRoot = new File(hostContext.getFilesDir().getParent());
        } else {
            this.dataRoot = getTargetDir(hostContext, this.pluginConfig.getPackageName());
        }

        dataRoot.mkdirs();
        pluginConfig.setDataDir(this.dataRoot.getAbsolutePath());
    }

    private boolean createClassLoader() {
        boolean result = false;

        // The loader comparison only writes a diagnostic log and does not change behaviour.
        if (super.getClass().getClassLoader() != hostContext.getClass().getClassLoader()) {
            if (MegUtils.isDebug()) {
                Log.v("MegLocalLogTracker", "ProxyEnvironment appContextClassLoader:" + hostContext.getClass().getClassLoader() + ",supperClassLoader:" + super.getClass().getClassLoader());
            }
            LogUtils.log("MegLocalLogTracker", "ProxyEnvironment appContextClassLoader:" + hostContext.getClass().getClassLoader() + ",supperClassLoader:" + super.getClass().getClassLoader());

        }
        // Metadata megapp_class_inject controls whether the APK is also injected into the host's
        // class loader. detachClassLoader later checks the same flag.
        boolean needInject = (this.pluginConfig.getMetaData() != null && this.pluginConfig.getMetaData().getBoolean("megapp_class_inject"));
        // The plugin loader gets the APK path, the data and lib directories, the host context, the
        // inject flag and the plugin's exported abilities.
        this.apsClassLoader = new PluginClassLoader(this.apkFile.getAbsolutePath(), this.dataRoot.getAbsolutePath(),
                this.getLibDir().getAbsolutePath(), hostContext, needInject, this.pluginConfig.getExportedAbilities());

        if (needInject) {
            final ClassLoaderInjectHelper.InjectResult injectResult = ClassLoaderInjectHelper.inject(hostContext.getClass().getClassLoader(), this.apkFile, this.dataRoot,
                    this.getLibDir(), this.pluginConfig.getPackageName() + ".R");
            if (MegUtils.isDebug()) {
                Log.v("MegLocalLogTracker", "ProxyEnvironment inject result:" + injectResult.message);
            }
            // A failed injection marks the environment invalid, so createEnvironment will not
            // register it.
            if (!injectResult.success) {
                LogUtils.log("MegLocalLogTracker", "inject result:" + injectResult.message);
                valid = false;
                return result;
            }
        }

        result = true;
        return result;
    }

    /**
     * Builds an AssetManager holding only the plugin APK, added through reflection. On API 24 and
     * above the WebView provider's APK is added as a shared-library asset path. The result is
     * wrapped in PluginResources using the host's display metrics and configuration, and a theme
     * is made that copies the host theme and then applies the plugin's main activity theme.
     */
    @SuppressLint("NewApi")
    private boolean createTargetResource() {
        boolean result = true;

        AssetManager asset = null;
        try {
            asset = AssetManager.class.newInstance();
            // A reflection failure here marks the environment invalid and stops the constructor
            // before providers are published.
            MethodInvoker.call(asset, "addAssetPath", this.apkFile.getAbsolutePath());
            this.targetAssetManager = asset;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.log("MegLocalLogTracker", "ProxyEnvironment createTargetResource, Exception:" + Log.getStackTraceString(e));
            this.valid = false;
            return false;
        }

        if (Build.VERSION.SDK_INT >= 24) {
            String sourcePath = getWebViewSourcePath();
            if (sourcePath != null) {
                ReflectionHelper.forObject(this.targetAssetManager).callMethod("addAssetPathAsSharedLibrary", new Object[]{sourcePath});
            }
        }

        Resources resources = this.hostContext.getResources();
        Configuration newConfig = new Configuration();
        newConfig.setTo(resources.getConfiguration());
        // The configuration is a copy of the host's with orientation left undefined.
        newConfig.orientation = Configuration.ORIENTATION_UNDEFINED;

        this.targetResources = new PluginResources(this.targetAssetManager, resources.getDisplayMetrics(), newConfig, resources);
        this.targetTheme = this.targetResources.newTheme();
        this.targetTheme.setTo(this.hostContext.getTheme());

        int themeId = this.pluginConfig.getMainActivityTheme();
        // force=true lets the plugin's main theme override attributes copied from the host theme.
        this.targetTheme.applyStyle(themeId, true);

        return result;
    }

    /**
     * Prefers WebViewFactory's cached sPackageInfo. If that is null, it asks the update service
     * for the current provider's packageInfo. Returns that package's sourceDir, or null when
     * neither source gives one.
     */
    private String getWebViewSourcePath() {
        PackageInfo webViewPackageInfo = (PackageInfo) ReflectionHelper.forName("android.webkit.WebViewFactory").readField("sPackageInfo");
        Object updateService = webViewPackageInfo != null ? null
                : ReflectionHelper.forName("android.webkit.WebViewFactory").callNoArgs("getUpdateService").get();
        if (updateService != null) {
            webViewPackageInfo = (PackageInfo) ReflectionHelper.forObject((Object) ReflectionHelper.forObject(updateService)
                    .callNoArgs("waitForAndGetProvider").get())
                    .readField("packageInfo");
        }
        if (webViewPackageInfo != null) {
            return webViewPackageInfo.applicationInfo.sourceDir;
        }
        return null;
    }

    /**
     * ApkTargetMapping reads the plugin manifest from the APK, and an invalid mapping marks the
     * environment invalid. The data-prefix flag is also decided here from metadata.
     */
    private boolean createTargetMapping() {
        boolean result = false;

        this.pluginConfig = new ApkTargetMapping(hostContext, this.apkFile);

        if (!this.pluginConfig.isValid()) {

            this.valid = false;
            return result;
        }

        if (this.pluginConfig.getMetaData() == null || !this.pluginConfig.getMetaData().getBoolean("megapp_cfg_data_without_prefix")) {
            this.dataWithPrefix = true;
        } else {
            this.dataWithPrefix = false;
        }

        result = true;
        return result;
    }

    /**
     * Each provider's applicationInfo is stamped with the plugin's package name before
     * installation.
     */
    private void publishProviders() {
        List<ProviderInfo> providers = this.pluginConfig.getProviders();
        String packageName = this.pluginConfig.getPackageName();
        for (ProviderInfo pi : providers) {
            pi.applicationInfo.packageName = packageName;
        }

        installProviders(providers);
    }

    private void addPermissions() {

    }

    /**
     * Loads the target class through the plugin loader, falling back to MAActivity if that fails.
     * ProxyActivityResolver then picks a host proxy class from that class, the declared activity
     * theme and the ext flag. The activity must be declared in the plugin manifest, because its
     * ActivityInfo is read without a null check; remapStartActivityIntent checks this before
     * calling.
     */
    public Class<?> getRemapedActivityClass(String pkgName, String targetClsName) {
        Class<?> targetClass;
        try {
            targetClass = this.apsClassLoader.loadClass(targetClsName);
        } catch (Exception e) {
            targetClass = MAActivity.class;
            LogUtils.log("MegLocalLogTracker", "ProxyEnvironment PrxoyEnviroment getRemapedActivityClass packageName: " + pkgName + ",targetActivity:" + targetClsName + " Exception:" + Log.getStackTraceString(e));
        }
        ActivityInfo ai = this.pluginConfig.getActivityInfo(targetClsName);
        if (Util.isUseExt(hostContext, pkgName)) {
            return ProxyActivityResolver.getInstance().resolve(targetClass, ai.theme, true);
        } else {
            return ProxyActivityResolver.getInstance().resolve(targetClass, ai.theme, false);
        }
    }

    public boolean hasDataPrefix() {
        return this.dataWithPrefix;
    }

    /**
     * Looks the name up in the host's resources and host package, not the plugin's. Returns 0 when
     * nothing is found or there is no host context.
     */
    public int getResourceIdentifier(String name, String defType) {
        int result = 0;

        if (hostContext != null) {
            result = hostContext.getResources().getIdentifier(name, defType, hostContext.getPackageName());
        }

        return result;
    }

    public String getApkPath() {
        return this.apkFile.getAbsolutePath();
    }

    /**
     * 根据targetClsName检查下启动模式是否是singleinstance
     *
     * @param intent
     */
    public void remapStartActivityIntentWithClass(Intent intent) {
        // Uses the intent's component class as the target. An intent without a component is left
        // unchanged.
        if (intent.getComponent() != null) {
            String targetClsName = intent.getComponent().getClassName();
            this.remapStartActivityIntent(intent, targetClsName);
        }
    }

    /**
     * Only activities declared in the plugin manifest are remapped; others are left unchanged. The
     * extras class loader is set to the plugin loader so plugin parcelables can be read, the
     * target class and package are recorded as extras, the component is switched to the resolved
     * proxy class, and the declared launch mode is applied through flags.
     */
    public void remapStartActivityIntent(Intent intent, String targetClsName) {
        if (MegUtils.isDebug()) {
            Log.e("ProxyEnvironment", "remapStartActivityIntent intent: " + intent.toURI());
            Log.e("ProxyEnvironment", "remapStartActivityIntent targetActivity: " + targetClsName);
        }

        ActivityInfo info = this.pluginConfig.getActivityInfo(targetClsName);

        if (info != null) {
            intent.setExtrasClassLoader(apsClassLoader);
            intent.putExtra("megapp_extra_target_activity", targetClsName);
            intent.putExtra("megapp_extra_target_pacakgename", this.pluginConfig.getPackageName());// target packageName
            Class<?> proxyCls = getRemapedActivityClass(pluginConfig.getPackageName(), targetClsName);
            if (proxyCls != null) {
                intent.setClass(hostContext, proxyCls);
            }
            dealLaunchMode(intent);
        }
    }

    /**
     * Only services declared in the plugin manifest are remapped. The target class falls back to
     * MAService if loading fails, and any resolver error falls back to ServiceProxy, so a declared
     * service always ends up routed to some proxy class.
     */
    public void remapStartServiceIntentWithClass(Intent intent, String targetService) {
        if (this.pluginConfig.getServiceInfo(targetService) != null) {
            intent.putExtra("megapp_extra_target_service", targetService);
            intent.putExtra("megapp_extra_target_pacakgename", this.pluginConfig.getPackageName());// target packageName
            Class<?> targetClass;
            try {
                targetClass = this.apsClassLoader.loadClass(targetService);
            } catch (Exception e) {
                targetClass = MAService.class;
                LogUtils.log("MegLocalLogTracker", "ProxyEnvironment PrxoyEnviroment remapStartServiceIntent targetService:" + targetService + " Exception:" + Log.getStackTraceString(e));
            }
            Class<?> proxyCls;
            try {
                if (Util.isUseExt(hostContext, pluginConfig.getPackageName())) {
                    proxyCls = ServiceProxyResolver.getInstance().resolve(targetClass, true);
                } else {
                    proxyCls = ServiceProxyResolver.getInstance().resolve(targetClass, false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                LogUtils.log("MegLocalLogTracker", "ProxyEnvironment PrxoyEnviroment remapStartServiceIntent getAvailableService:" + targetService + " Exception:" + ex.getMessage());
                proxyCls = ServiceProxy.class;
            }
            intent.setClass(hostContext, proxyCls);
        }
    }

    /**
     * Uses the intent's component class as the service target; an intent without a component is
     * left unchanged.
     */
    public void remapStartServiceIntent(Intent intent) {
        if (intent.getComponent() != null) {
            String targetService = intent.getComponent().getClassName();
            remapStartServiceIntentWithClass(intent, targetService);
        }
    }

    /**
     * New activities go to the head, so getFirst() is always the newest.
     */
    public void pushActivity(Activity activity) {
        this.activityStack.addFirst(activity);
    }

    /**
     * Once the stack is empty the package leaves loadingStack, so its next entry through
     * tryRedirectToLoadedActivity counts as fresh.
     */
    public boolean removeActivity(Activity activity) {
        boolean result = false;

        if (!this.activityStack.isEmpty()) {
            result = this.activityStack.remove(activity);
        }

        if (this.activityStack.isEmpty()) {
            loadingStack.remove(this.packageName);
        }

        return result;
    }

    /**
     * Applies the target's declared launch mode to an intent that already carries
     * megapp_extra_target_activity. The target must be declared in the manifest, because info is
     * read without a null check. singleTop adds SINGLE_TOP only when the newest activity hosts the
     * same class. singleTask finds the newest instance of the class, finishes and removes every
     * newer activity, then adds NEW_TASK, SINGLE_TOP and CLEAR_TOP. singleInstance adds NEW_TASK
     * and MULTIPLE_TASK.
     */
    public void dealLaunchMode(Intent intent) {
        if (MegUtils.isDebug()) {
            Log.e("ProxyEnvironment", "dealLaunchMode: " + intent.toURI());
        }
        String targetName = intent.getStringExtra("megapp_extra_target_activity");
        if (targetName != null) {
            ActivityInfo info = this.pluginConfig.getActivityInfo(targetName);
            if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
                if (MegUtils.isDebug()) {
                    Log.e("ProxyEnvironment", "dealLaunchMode: singleTop");
                }
                Activity activity = null;
                if (!activityStack.isEmpty()) {
                    activity = activityStack.getFirst();
                }
                if (activity != null
                        && activity instanceof ActivityProxyAdapter) {
                    MAActivity ma = ((ActivityProxyAdapter) activity).getTarget();
                    if (ma != null) {
                        if (TextUtils.equals(targetName, ma.getClass().getName())) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                    }
                }
            } else if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                if (MegUtils.isDebug()) {
                    Log.e("ProxyEnvironment", "dealLaunchMode: singleTask");
                }
                Activity activity = null;
                // Searches newest-first, so the most recent instance of the target class is
                // chosen.
                for (Activity a : activityStack) {

                    if (!(a instanceof ActivityProxyAdapter)) {
                        continue;
                    }
                    MAActivity ma = ((ActivityProxyAdapter) a).getTarget();
                    if (ma == null) {
                        continue;
                    }
                    if (TextUtils.equals(targetName, ma.getClass().getName())) {
                        activity = a;
                        break;
                    }
                }
                // An instance that is already finishing is ignored. For example, with stack [D, C,
                // B, A] and target B, D and C are finished and removed, B is kept, and the flags
                // are added.
                if (activity != null && !activity.isFinishing()) {
                    Iterator<Activity> it = activityStack.iterator();
                    while (it.hasNext()) {
                        Activity a = it.next();
                        if (a == activity) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            break;
                        } else {
                            it.remove();
                            a.finish();
                        }
                    }
                }

            } else if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
                if (MegUtils.isDebug()) {
                    Log.e("ProxyEnvironment", "dealLaunchMode: singleInstance");
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            }
        }
    }

    public PluginClassLoader getApsClassLoader() {
        return this.apsClassLoader;
    }

    /**
     * Only intents with a component are changed. The receiver class and plugin package go into
     * extras, and the component becomes BroadcastReceiverProxy or BroadcastReceiverProxyExt
     * depending on isUseExt.
     */
    public void remapBroadcastIntent(Intent intent) {
        if (intent.getComponent() != null) {
            intent.putExtra("megapp_extra_target_receiver", intent.getComponent().getClassName());
            intent.putExtra("megapp_extra_target_pacakgename", this.pluginConfig.getPackageName());// target packageName

            if (!Util.isUseExt(hostContext, intent)) {
                intent.setClass(hostContext, BroadcastReceiverProxy.class);
            } else {
                intent.setClass(hostContext, BroadcastReceiverProxyExt.class);
            }
        }
    }

    public Resources getTargetResources() {
        return this.targetResources;
    }

    /**
     * Returns the theme declared for the activity in the plugin config, not a general resource id.
     */
    public int getTargetResourceId(String fullActivityName) {
        return this.pluginConfig.getActivityTheme(fullActivityName);
    }

    public Resources.Theme getTargetTheme() {
        return this.targetTheme;
    }

    /**
     * return int  One of {@link ActivityInfo#SCREEN_ORIENTATION_UNSPECIFIED},<br/>
     * {@link ActivityInfo#SCREEN_ORIENTATION_LANDSCAPE}, {@link ActivityInfo#SCREEN_ORIENTATION_PORTRAIT},<br/>
     * {@link ActivityInfo#SCREEN_ORIENTATION_USER}, {@link ActivityInfo#SCREEN_ORIENTATION_BEHIND},<br/>
     * {@link ActivityInfo#SCREEN_ORIENTATION_SENSOR}, {@link ActivityInfo#SCREEN_ORIENTATION_NOSENSOR},<br/>
     * {@link ActivityInfo#SCREEN_ORIENTATION_SENSOR_LANDSCAPE},<br/>
     * {@link ActivityInfo#SCREEN_ORIENTATION_SENSOR_PORTRAIT},<br/>
     * {@link ActivityInfo#SCREEN_ORIENTATION_REVERSE_LANDSCAPE},<br/>
     * {@link ActivityInfo#SCREEN_ORIENTATION_REVERSE_PORTRAIT},<br/>
     * {@link ActivityInfo#SCREEN_ORIENTATION_FULL_SENSOR},<br/>
     * {@link ActivityInfo#SCREEN_ORIENTATION_FULL_USER},<br/>
     * {@link ActivityInfo#SCREEN_ORIENTATION_LOCKED}.  If nothing is specified, SCREEN_ORIENTATION_UNSPECIFIED is returned.
     */
    public int getScreenOrientation(String fullActivityName) {
        // The activity must be declared in the plugin config, because its ActivityInfo is read
        // without a null check.
        return this.pluginConfig.getActivityInfo(fullActivityName).screenOrientation;
    }

    public ApkTargetInfo getPluginConfig() {
        return this.pluginConfig;
    }

    /**
     * Only acts when a class loader exists and the plugin was built with megapp_class_inject. It
     * passes the host loader and the plugin loader to injectDexPaths. destroyEnvironment calls
     * this before removing the entry.
     */
    public void detachClassLoader() {

        if (this.apsClassLoader != null && this.pluginConfig.getMetaData() != null && this.pluginConfig.getMetaData().getBoolean("megapp_class_inject")) {
            ClassLoaderInjectHelper.injectDexPaths(this.hostContext.getClassLoader(), this.apsClassLoader);
        }
    }

    public MAApplication getApplication() {
        return this.application;
    }

    /**
     * Finishes activities newest first, taking each off the stack as it goes.
     */
    public void finishAllActivities() {
        while (!activityStack.isEmpty()) {
            activityStack.poll().finish();
        }
        activityStack.clear();
    }

}
