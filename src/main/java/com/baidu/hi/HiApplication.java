/*
 * Sets up the process at startup and holds process-wide state: the connection status, the app
 * locale, a main-thread handler and helpers for the Otto event bus. onCreate uses ProcessManager
 * to check the process name, and the more helper-like the process, the less setup it gets. The
 * :remote and :dumper processes get none, :push and :tools stop after logging and the SQLCipher
 * libraries, and :megapp and :megappInstaller stop after plugins. Any other process also gets
 * passport, folders, crash handling and a worker thread for the locale and phone-state receivers.
 * Bus calls from any thread are routed through runOnMainThread, and the locale is recomputed
 * whenever the system broadcasts a locale change.
 */
package com.baidu.hi;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDex;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.baidu.crabsdk.CrabSDK;
import com.baidu.hi.activities.ProcessManager;
import com.baidu.hi.bus.OttoBus;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.UsersDbUtil;
import com.baidu.hi.debug.LoginLogger;
import com.baidu.hi.entity.NotifySettings;
import com.baidu.hi.jsbridge.JsBridgeConfig;
import com.baidu.hi.logic.CipherDbLogic;
import com.baidu.hi.logic.HttpFileDownloadLogic;
import com.baidu.hi.logic.TranslateLogic;
import com.baidu.hi.plugin.HiPluginAPIManager;
import com.baidu.hi.receiver.InComingCallReceiver;
import com.baidu.hi.sapi2.api.HiSapiManager;
import com.baidu.hi.sapi2.api.HiSapiUtils;
import com.baidu.hi.utils.AppEnvironment;
import com.baidu.hi.utils.BaseLogCenter;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.CrashHandler;
import com.baidu.hi.utils.ExpressionHelper;
import com.baidu.hi.utils.HostReplacer;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.wallet.WalletManager;
import com.baidu.searchbox.aps.center.init.manager.PluginInitManager;
import com.baidu.searchbox.aps.center.net.manager.PluginNetManager;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 主应用程序，单例模式。
 */
public class HiApplication extends Application {
    /**
     * Assigned only in onCreate outside the :remote and :dumper processes, so it stays null there
     * and static helpers such as isChineseLanguage cannot use it.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context context;
    public static NotifySettings currentUser;
    /**
     * Starts true and is overwritten in initCrashReporting from manifest meta-data, which decides
     * whether CrabSDK is started.
     */
    public static boolean exceptionLogEnabled = true;
    /**
     * Snapshot taken at class load; LocaleChangeReceiver replaces it, and loadLocale reads it when
     * the stored language index is 0.
     */
    static Locale systemLocale = (Locale) Locale.getDefault().clone();
    /**
     * Equals systemLocale until initLocale runs; loadLocale can return null, and that null is then
     * stored here.
     */
    private static Locale appLocale = systemLocale;
    /**
     * A single receiver instance, registered for locale broadcasts in initLocale.
     */
    private static final LocaleChangeReceiver localeChangeReceiver = new LocaleChangeReceiver();

    public static void setAppStatus(AppStatus appStatus) {
        HiApplication.appStatus = appStatus;
    }

    public enum AppStatus {
        NO_NETWORK,
        CONNECTING,
        RETRY,
        NOT_CONNECTION,
        HANDSHACK,
        CONNECTION_OK,
        LOGINFAILD,
        LOGIN_READLY,
        OFFLINE
    }

    /**
     * Starts as OFFLINE until setAppStatus is called; isOnline, isConnectionReady and HiLogConfig
     * all read it.
     */
    private static AppStatus appStatus = AppStatus.OFFLINE;

    public static AppStatus getAppStatus2() {
        return appStatus;
    }

    @SuppressLint("StaticFieldLeak")
    private static HiApplication instance = null;
    private transient Handler handler = null;
    /**
     * True until the first successful tryMarkInitialized call flips it.
     */
    private final AtomicBoolean initPending = new AtomicBoolean(true);

    /**
     * Once plugin initialization finishes, attaches mUpdateListener and then asks the plugin
     * manager to fetch network plugin data.
     */
    private final PluginInitManager.InitCallback pluginInitCallback = new PluginInitManager.InitCallback() {
        @Override
        public void onFinish() {
            LogUtil.d("HiApplication", "APS_DEV::PluginInitManager.InitCallback.onFinish");

            HiPluginAPIManager.getInstance().addUpdateListener(HiApplication.this, mUpdateListener);
            HiPluginAPIManager.getInstance().updateNetData(HiApplication.this);
        }

        @Override
        public void onInited(String packageName) {
            LogUtil.d("HiApplication", "APS_DEV::PluginInitManager.InitCallback.onInited： " + packageName);
        }
    };

    /**
     * 插件更新监听
     */
    final PluginNetManager.UpdateListener mUpdateListener = new PluginNetManager.UpdateListener() {
        @Override
        public void onUpdated() {
            LogUtil.d("HiApplication", "APS_DEV::PluginNetManager.UpdateListener.onUpdated");
        }
    };

    /**
     * Android builds the Application once per process, so getInstance returns this object from
     * construction on.
     */
    public HiApplication() {
        instance = this;
    }

    /**
     * compareAndSet lets exactly one caller get true; for example, if two threads race, one sees
     * true and every later call sees false.
     */
    public boolean tryMarkInitialized() {
        return initPending.compareAndSet(true, false);
    }

    /**
     * Returns true only when the status is anything other than LOGIN_READLY and NetworkUtil
     * reports a connection.
     */
    public boolean isConnectionReady() {
        return appStatus != AppStatus.LOGIN_READLY && NetworkUtil.isConnected();
    }

    /**
     * When handler is still null, new Handler() binds to the calling thread's Looper, which throws
     * if that thread has none.
     */
    public Handler getHandler() {
        if (handler == null) {
            handler = new Handler();
        }
        return handler;
    }

    /**
     * The process-wide otto bus; post from the main thread (postBusEvent does that for others).
     */
    public static com.squareup.otto.Bus getBus() {
        return OttoBus.get();
    }

    public static HiApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex here, before onCreate, lets classes from secondary dex files load
        // during startup.
        MultiDex.install(this);
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android calls onTerminate only in emulated environments, so this pause is not a
        // dependable shutdown step on devices.
        HttpFileDownloadLogic.getInstance().pauseAll();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LoginLogger.log(LoginLogger.LogTypeEnum.init, "[START]application.onCreate start");

        // Each nested process check stops setup earlier for helper processes; see the overview for
        // what each one gets.
        if (!ProcessManager.isCurrentProcess(this, ":remote", ":dumper")) {
            context = this;
            // The logger is configured before anything else so that later startup steps can log.
            LogUtil.initHiLog(new HiLogConfig(context));

            // sqlcipher
            SQLiteDatabase.loadLibs(getApplicationContext());

            if (!ProcessManager.isCurrentProcess(this, ":push", ":tools")) {
                // 初始化插件
                initPlugins();
                if (!ProcessManager.isCurrentProcess(this, ":megapp", ":megappInstaller")) {
                    try {
                        // Loading AsyncTask here runs its static initializer on the main thread
                        // rather than on whichever worker touches it first.
                        Class.forName("android.os.AsyncTask");
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }

                    // 初始化passport
                    initPassport();

                    // onCreate runs on the main thread, so this handler posts to the main Looper,
                    // which runOnMainThread relies on.
                    handler = new Handler();
                    // A SecurityException from folder creation is rethrown there and aborts the
                    // rest of onCreate.
                    createAppFolders();

                    // The default uncaught-exception handler is installed before CrabSDK is
                    // configured.
                    initCrashHandler();
                    initCrashReporting();

                    //以下放在一个子线程里，不阻塞 application init 的流程
                    Thread initOtherThread = new Thread() {
                        // Runs on a worker thread, so locale loading and receiver registration do
                        // not hold up onCreate.
                        public void run() {
                            initAsync();

                            // warm up database
                            if (CipherDbLogic.hasCommonNewDb()) {
                                // The database is warmed up only when CipherDbLogic reports that
                                // the new common database exists.
                                UsersDbUtil.getInstance().warmUpDatabase();
                            }
                        }
                    };
                    initOtherThread.start();

                    // Sets the JavaScript bridge protocol name and the page-ready callback name.
                    JsBridgeConfig.getSetting().setProtocol("BdHiJs")
                            .setLoadReadyMethod("onBdHiJsReady");

                    LoginLogger.log(LoginLogger.LogTypeEnum.init, "application.onCreate end");
                }
            }
        }
    }

    /**
     * Reads the integer meta-data aps.versionDiff, using 0 when the key, the meta-data or the
     * package lookup is missing, then initializes plugins synchronously before starting the async
     * phase.
     */
    private void initPlugins() {
        // 获取 Application 的 versionDiff，供初始化参考
        int versionDiff = 0;
        try {
            ApplicationInfo appInfo = this.getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            versionDiff = appInfo == null || appInfo.metaData == null ? 0 : appInfo.metaData.getInt("aps.versionDiff", 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        HiPluginAPIManager.getInstance().init(this, versionDiff);

        // 异步初始化插件
        HiPluginAPIManager.getInstance().doInitAsync(this, pluginInitCallback);
    }

    /**
     * 初始化百度通行证和百付宝。
     */
    private void initPassport() {
        // The domain is set before init because init is handed HiSapiManager's getDomain(). Any
        // Throwable is printed and swallowed, so a passport or wallet failure never stops
        // application startup.
        try {
            LoginLogger.log(LoginLogger.LogTypeEnum.init, "passport init start");
            /**
             * 通行证初始化
             * 需要替换域名时，使用替换后的域名。
             */
            if (HostReplacer.getInstance().isHostReplacementNeeded()) {
                HiSapiManager.getInstance().setDomain(
                        HiSapiUtils.getPassDomain(HostReplacer.getInstance().getDomain()));
            } else {
                HiSapiManager.getInstance().setDomain(HiSapiUtils.getPassDomain());
            }

            HiSapiManager.getInstance().setApplicationId("com.baidu.hi.duenergy");
            HiSapiManager.getInstance().init(context, HiSapiManager.getInstance().getDomain());

            LoginLogger.log(LoginLogger.LogTypeEnum.init, "wallet start init");
            WalletManager.getInstance().setApplicationId("com.baidu.hi.duenergy");
            WalletManager.getInstance().initWallet(context);

            LoginLogger.log(LoginLogger.LogTypeEnum.init, "bio init start");
            HiSapiManager.getInstance().initBioManager(this, HiSapiUtils.PASS_RIMID_RELEASE);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        LoginLogger.log(LoginLogger.LogTypeEnum.init, "passport init end");
    }

    /**
     * getBoolean returns false when the key is absent, so missing meta-data turns reporting off;
     * only a failed package lookup falls back to true.
     */
    private void initCrashReporting() {
        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            exceptionLogEnabled = applicationInfo.metaData.getBoolean("BaiduMobAd_EXCEPTION_LOG");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            exceptionLogEnabled = true;
        }
        if (exceptionLogEnabled) {
            try {
                CrabSDK.setEnableLog(false);
                CrabSDK.setCollectScreenshot(false);
                CrabSDK.init(this, "YOUR_CRAB_APP_KEY");
                CrabSDK.openNativeCrashHandler();
            } catch (Exception e) {
                LogUtil.e("HiApplication", "Crab.init Exception" + e.getMessage());
            }
        }
    }

    void initAsync() {
        initLocale();
        registerPhoneStateReceiver();
    }

    void registerPhoneStateReceiver() {
        // Only the main process listens; priority 1000 places this receiver early among ordered
        // receivers of the phone-state broadcast.
        if (ProcessManager.isMainProcess()) {	//主进程接收
            IntentFilter filter = new IntentFilter();
            filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            filter.setPriority(1000);   //设置优先级
            // Although registered from the worker thread, the receiver's onReceive runs on the
            // main thread, because no handler is given.
            registerReceiver(new InComingCallReceiver(), filter); //注册广播
        }
    }

    public static boolean isChineseLanguage() {
        // The language_tag string resolves through the current resource configuration, which
        // applyLocale updates on API 26 and above.
        String mLanguageTag = context.getResources().getString(R.string.language_tag);
        return "zh".equals(mLanguageTag);
    }

    /**
     * Check whether the app folders exist or create them.<br/>
     * 检查或创建应用目录
     */
    public static void createAppFolders() {
        // Folder failures are only logged; a SecurityException is logged and rethrown to the
        // caller. A .nomedia file keeps the media scanner out of that directory.
        try {
            ensureNoMediaFile(Constant.MEDIA_ROOT_PATH + ".nomedia");

            ensureFolder(Constant.APP_ROOT_PATH);

            ensureFolder(Constant.APP_CACHE_PATH);
            ensureFolder(Constant.APP_LOG_PATH);
            ensureFolder(Constant.APP_TEMP_PATH);
            ensureFolder(Constant.APP_DOWNLOAD_PATH);

            ensureNoMediaFile(Constant.MULTIMEDIA_PATH + ".nomedia");
            ensureFolder(Constant.CHAT_IMAGE_PATH);

            ensureFolder(Constant.CHAT_VOICE_PATH);
            ensureFolder(Constant.CHAT_VIDEO_PATH);
            ensureFolder(Constant.CHAT_FILE_PATH);
            ensureFolder(Constant.THUMBNAIL_PATH);
            ensureFolder(Constant.TINY_IMAGE_PATH);
            ensureFolder(Constant.AVATAR_PATH);
            ensureFolder(Constant.EMOTION_PATH);
            ensureFolder(Constant.SCREENSHOT_PATH);

            // 表情下载目录
            ensureNoMediaFile(ExpressionHelper.gifDir + ".nomedia");
            ensureNoMediaFile(ExpressionHelper.pngDir + ".nomedia");
            ensureNoMediaFile(ExpressionHelper.headDir + ".nomedia");

            ensureFolder(Constant.IMAGE_PATH);
            ensureFolder(Constant.FILE_PATH);
            ensureFolder(Constant.AUDIO_PATH);
            ensureFolder(Constant.VIDEO_PATH);

            ensureFolder(Constant.DOCUMENT_PATH);
            ensureNoMediaFile(Constant.DOCUMENT_PATH + ".nomedia");

            ensureNoMediaFile(Constant.PATCH_PATH + ".nomedia");

            //群二维码
            ensureNoMediaFile(Constant.GROUP_QRCODE_PATH + ".nomedia");
            //个人二维码
            ensureNoMediaFile(Constant.PERSONAL_QRCODE_PATH + ".nomedia");
            // An absolute path inside the app's private data directory.
            ensureFolder("/data/data/com.baidu.hi.duenergy/logo/");
        } catch (SecurityException ex) {
            LogUtil.e("HiApplication", "initFolder SecurityException: ", ex);
            throw ex;
        }
    }

    /**
     * Handles three cases: the file exists (ok), the parent exists (create the file), or neither
     * exists (mkdirs, then create). For example, the Document .nomedia file takes the second
     * branch because ensureFolder has just made its parent. Failures are logged and not thrown.
     */
    private static synchronized void ensureNoMediaFile(String path) {
        boolean canMake = false;

        File file = new File(path);
        File file1 = new File(file.getParent());
        try {
            if (file.exists()) {
                canMake = true;
            } else if (file1.exists()) {
                if (file.createNewFile()) {
                    canMake = true;
                }
            } else if (file1.mkdirs()) {
                if (file.createNewFile()) {
                    canMake = true;
                }
            }

            if (!canMake) {
                LogUtil.e("HiApplication", "makeDIRAndCreateFile error: " + path);
            }
        } catch (IOException ex) {
            LogUtil.e("HiApplication", "makeDIRAndCreateFile IOException: " + path, ex);
        }
    }

    /**
     * Check whether target folder exist or create it.
     *
     * @param targetPath 指定目录
     */
    public static void ensureFolder(String targetPath) {
        // An existing path counts as success; otherwise mkdirs also creates any missing parents,
        // and a failure is only logged.
        File targetFolder = new File(targetPath);
        boolean canMake = false;
        if (targetFolder.exists()) {
            canMake = true;
        } else if (targetFolder.mkdirs()) {
            canMake = true;
        } else {
            canMake = false;
        }
        if (!canMake) {
            LogUtil.e("HiApplication", "foundFolder error: " + targetPath);
        }
    }

    /**
     * A null Runnable is ignored. On the main thread r runs immediately, before this returns;
     * elsewhere it is posted, with a main-Looper handler created under a class lock if none exists
     * yet.
     */
    public void runOnMainThread(Runnable r) {
        if (r == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            if (handler == null) {
                synchronized (HiApplication.class) {
                    if (handler == null) {
                        handler = new Handler(Looper.getMainLooper());
                    }
                }
            }
            handler.post(r);
        }
    }

    /**
     * Besides returning false when the status is not LOGIN_READLY, it sends a UIEvent message as a
     * side effect.
     */
    public static boolean isOnline() {
        if (appStatus != AppStatus.LOGIN_READLY) {
            UIEvent.getInstance().sendWithString(36889, "");
            return false;
        } else {
            return true;
        }
    }

    /**
     * 全局捕获异常
     */
    private void initCrashHandler() {
        CrashHandler mCrashHandler = CrashHandler.getInstance();
        mCrashHandler.init();
        Thread.setDefaultUncaughtExceptionHandler(mCrashHandler);
    }

    /**
     * A null event is dropped; from a worker thread the post is queued, so subscribers receive it
     * later on the main thread.
     */
    public void postBusEvent(final BaseEvent event) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                OttoBus.get().post(event);
            }
        };
        if (event != null) {
            runOnMainThread(r);
        }
    }

    /**
     * IllegalArgumentException thrown by the bus during registration is logged and swallowed, and
     * null objects are ignored.
     */
    public void registerBus(final Object busObj) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    OttoBus.get().register(busObj);
                } catch (IllegalArgumentException e) {
                    LogUtil.e("HiApplication", "ottoEventRegister", e);
                }
            }
        };
        if (busObj != null) {
            runOnMainThread(r);
        }
    }

    /**
     * Like registerBus: null is ignored, the call runs on the main thread, and an
     * IllegalArgumentException is only logged.
     */
    public void unregisterBus(final Object busObj) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    OttoBus.get().unregister(busObj);
                } catch (IllegalArgumentException e) {
                    LogUtil.e("HiApplication", "ottoEventUnregister " + busObj, e);
                }
            }
        };
        if (busObj != null) {
            runOnMainThread(r);
        }
    }

    /**
     * Called from the worker thread started in onCreate; each call registers localeChangeReceiver
     * again.
     */
    void initLocale() {
        appLocale = loadLocale();
        applyLocale(appLocale);
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        context.registerReceiver(localeChangeReceiver, filter);
    }

    public static Locale getAppLocale() {
        return appLocale;
    }

    /**
     * Recomputes appLocale from the stored preference and reapplies it, for example after the
     * system locale changes.
     */
    public static void refreshAppLocale() {
        appLocale = getInstance().loadLocale();
        getInstance().applyLocale(appLocale);
    }

    /**
     * Index 0 follows the system: for a system language of "zh" it returns Locale.CHINA, otherwise
     * ENGLISH. A higher index returns CHINA when its tag is "zh", otherwise ENGLISH. A negative
     * index, or one not below the array length (say 5 with three tags), returns null.
     */
    private Locale loadLocale() {
        long index = PreferenceUtil.getLanguageIndex();
        Locale res = null;
        if (index >= 0) {
            String[] arr = getResources().getStringArray(R.array.language_tag_array);
            if (index < arr.length) {
                String tag = arr[(int) index];
                if (index == 0) {
                    if ("zh".equalsIgnoreCase(getSystemLocale().getLanguage())) {
                        res = Locale.CHINA;
                    } else {
                        res = Locale.ENGLISH;
                    }
                } else if ("zh".equals(tag)) {
                    res = Locale.CHINA;
                } else {
                    res = Locale.ENGLISH;
                }
            }
        }
        return res;
    }

    public static Locale getSystemLocale() {
        return systemLocale;
    }

    public static boolean isLocaleChanged(Locale locale) {
        // Returns true when locale differs from the current app locale.
        return !appLocale.equals(locale);
    }

    @SuppressLint("ObsoleteSdkInt")
    private void applyLocale(Locale locale) {
        // 仅在 API 26 及以上修改应用语言环境
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            Configuration config = this.getResources().getConfiguration();
            DisplayMetrics dm = this.getResources().getDisplayMetrics();

            if (android.os.Build.VERSION.SDK_INT < 17) {
                config.locale = locale;
            } else {
                config.setLocale(locale);
            }
            Configuration configuration = HiApplication.getInstance().getApplicationContext()
                    .getResources().getConfiguration();

            if (android.os.Build.VERSION.SDK_INT < 17) {
                configuration.locale = locale;
            } else {
                configuration.setLocale(config.getLocales().get(0));
            }

            // 修改全应用的语言环境
            HiApplication.getInstance().getApplicationContext().getResources().
                    updateConfiguration(configuration, dm);
        }
    }

    /**
     * Gives the logger its environment: always online, never foreground, the status read from
     * appStatus at each call, and INFO level for a process whose name ends with ":push", null
     * otherwise.
     */
    private static class HiLogConfig implements AppEnvironment {

        @NonNull
        private final Context appContext;

        HiLogConfig(@NonNull Context context) {
            appContext = context;
        }

        @NonNull
        @Override
        public Context getContext() {
            return appContext;
        }

        @Override
        public boolean isOnline() {
            return true;
        }

        @Override
        public boolean isForeground() {
            return false;
        }

        @Override
        public String getAppStatus() {
            return HiApplication.getAppStatus2().toString();
        }

        @Nullable
        @Override
        public BaseLogCenter.LogLevel getLogLevel() {
            String procName = CommonUtils.getProcessName(appContext);
            if (procName != null && procName.endsWith(":push")) {
                return BaseLogCenter.LogLevel.INFO;
            } else {
                return null;
            }
        }
    }

    /**
     * systemLocale is refreshed before refreshAppLocale because loadLocale reads it for index 0;
     * translation caches are then cleared after the locale change.
     */
    public static class LocaleChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
                systemLocale = (Locale) Locale.getDefault().clone();
                refreshAppLocale();
                TranslateLogic.getInstance().clearAll();
            }
        }
    }

}
