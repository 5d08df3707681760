package com.baidu.searchbox.aps.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import com.baidu.megapp.util.MegUtils;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;

/**
 * Start of the plugin framework in the host: the host's application context, which the
 * framework's parts work with, and its settings.
 */
public class PluginManager {

    private static volatile Context sAppContext;
    /** How many versions the host is ahead of the one the framework was built into; read by CommonUtils. */
    public static volatile int sVersionDiff;
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * @param context  any context of the host; its application context is kept
     * @param fromHost true when the host app itself starts the framework
     */
    public static synchronized void init(Context context, boolean fromHost) {
        sAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    public static Handler getMainHandler() {
        return MAIN_HANDLER;
    }

    /** Debug output of the framework and of its plugin loader. */
    public static void setDebug(boolean debug) {
        BaseConfiger.setDebug(debug);
        MegUtils.setDebug(debug);
    }

    /**
     * @param versionDiff how many versions the host is ahead of the one the framework was built
     *                    into (greater than 0: the host is newer)
     */
    public static void setVersionDiff(int versionDiff) {
        sVersionDiff = versionDiff;
    }

    /** Whether the host shows in night mode, so the center's screens follow it. */
    public static boolean isInNightMode() {
        Context context = sAppContext;
        if (context == null) {
            return false;
        }
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /** The host's application info with its manifest meta-data (where the host names its callbacks); null before init. */
    public static ApplicationInfo getApplicationInfoWithMetaData() {
        Context context = sAppContext;
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * An instance of the class that the host names in its manifest meta-data under the given
     * name, or null when it names none (or it can't be made).
     */
    public static <T> T newHostCallback(String metaDataName, Class<T> type) {
        ApplicationInfo info = getApplicationInfoWithMetaData();
        if (info == null || info.metaData == null) {
            return null;
        }
        String className = info.metaData.getString(metaDataName);
        if (className == null || className.length() == 0) {
            return null;
        }
        try {
            return type.cast(Class.forName(className).newInstance());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | ClassCastException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
