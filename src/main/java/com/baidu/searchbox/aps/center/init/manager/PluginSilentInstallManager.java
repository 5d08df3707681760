/*
 * Runs background plugin installs one package at a time, and keeps per-package shared-preference
 * flags for cleanup uninstalls, manual uninstalls and "no more tip" choices. doSilentInstall
 * allows one queue at a time, requires Wi-Fi, and passes the plugin group map to
 * handleInstallNext. Each step of handleInstallNext removes one package from that map and skips it
 * if it was attempted within the last hour or fails the gating checks. Otherwise it starts an
 * install whose result callback continues with the next package. Last-attempt times live in a JSON
 * object cached in memory and stored as a string in default shared preferences; the gating also
 * asks PluginInitManager whether the package's preset init is done.
 */
package com.baidu.searchbox.aps.center.init.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.searchbox.aps.base.db.PluginCache;
import com.baidu.searchbox.aps.base.manager.PluginGroupManager;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.aps.base.utils.CommonUtils;
import com.baidu.searchbox.aps.center.install.api.PluginInstallCallback;
import com.baidu.searchbox.aps.center.install.api.PluginInstallManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginSilentInstallManager {
    private static final String TAG = "PluginSilentInstallManager";

    /**
     * Name of a separate preferences file mapping package name to the number of cleanup
     * uninstalls.
     */
    private static final String SP_CLEANUP_UNINSTALL = "aps_cleanup_uninstall";
    /**
     * Name of a separate preferences file where a value of "1" marks a package as manually
     * uninstalled.
     */
    private static final String SP_MANUAL_UNINSTALL = "aps_manual_uninstall";
    private static final String SP_NO_MORE_TIP = "aps_no_more_tip";
    /**
     * Default preferences key whose value is the JSON text of package name to last silent-install
     * attempt time in milliseconds.
     */
    private static final String SP_SILENT_LAST_TIME = "aps_silent_last_time";
    
    /**
     * One hour: 60 * 60 * 1000 = 3,600,000 ms between attempts for the same package.
     */
    private static final long SILENT_DURING = 60 * 60 * 1000;

    private enum InstallState {
        NONE, RUNNING
    }
    
  
    public static final String INSTALL_NO_MORE_TIP_FOR_4G = "install_no_more_tip_for_4g";

    private Context mAppContext;
    /**
     * Per-package flag that keeps the same package from being started twice.
     */
    private Map<String, InstallState> mRunningMap;
    /**
     * Flag for the whole queue, checked and set in doSilentInstall.
     */
    private InstallState mRunning;
    private static PluginSilentInstallManager sInstance = null;
    /**
     * Null until initLastTimeCacheIfNeed first loads it.
     */
    private JSONObject mLastTimeCache;

    private PluginSilentInstallManager(Context context) {
        mAppContext = context.getApplicationContext();
        mRunning = InstallState.NONE;
        mRunningMap = new HashMap<String, InstallState>();
    }

    public synchronized static PluginSilentInstallManager getInstance(
            Context context) {
        if (sInstance == null) {
            sInstance = new PluginSilentInstallManager(context);
        }

        return sInstance;
    }

    /**
     * Returns -1 for an empty name or a package with no recorded attempt.
     */
    private synchronized long getLastTime(String pkg) {
        long lastTime = -1;
        if (!TextUtils.isEmpty(pkg)) {
            initLastTimeCacheIfNeed();
            if (mLastTimeCache != null) {
                lastTime = mLastTimeCache.optLong(pkg, -1);
            }
        }
        return lastTime;
    }

    /**
     * The passed map is consumed: one key is removed per step, and every skip recurses
     * immediately, adding one stack frame per consecutive skipped package.
     */
    private void handleInstallNext(
            final Map<String, PluginGroupManager.PluginGroup> groupMap) {
        // 判断队列是否为空并取得下一个需要安装的插件
        String packageName = null;
        synchronized (this) {
            if (groupMap == null || groupMap.size() == 0) {
                mRunning = InstallState.NONE;
                return;
            }
            Set<String> pkgSet = groupMap.keySet();
            if (pkgSet == null) {
                mRunning = InstallState.NONE;
                return;
            }
            // Takes the first non-empty key in iteration order; empty keys are never removed, so a
            // map holding only empty keys stops the queue.
            for (String item : pkgSet) {
                if (!TextUtils.isEmpty(item)) {
                    packageName = item;
                    break;
                }
            }
            if (TextUtils.isEmpty(packageName)) {
                mRunning = InstallState.NONE;
                return;
            }
            groupMap.remove(packageName);
        }

        if (BaseConfiger.isDebug()) {
            Log.d(TAG, "handleInstallNext: packageName=" + packageName);
        }
        
        long lastTime = getLastTime(packageName);
        // For example, an attempt 30 minutes ago gives 1,800,000 < 3,600,000 and is skipped, while
        // -1 (never tried) goes on.
        if (lastTime >= 0
                && (System.currentTimeMillis() - lastTime) < SILENT_DURING) {
            handleInstallNext(groupMap);
            return;
        }

        long downloadVer = PluginCache.getInstance(packageName)
                .getDownloadVersion(mAppContext);
        long updateVer = PluginCache.getInstance(packageName)
                .getUpdateVersion(mAppContext);

        // Requires silent install to be enabled, Wi-Fi, no manual uninstall unless the install is
        // marked broken, and finished preset init for this package.
        if (PluginCache.getInstance(packageName).isSilentEnable(mAppContext)
                && CommonUtils.isWifiNetworkConnected(mAppContext)
                && !hasCacheManualUninstallAndNoForce(packageName)
                && PluginInitManager.getInstance(mAppContext).hasInited(
                        packageName)) {

            // Continues only when a download version or an update version has been recorded, that
            // is, one of them is 0 or more.
            if (downloadVer >= 0 || updateVer >= 0) {
                synchronized (this) {
                    // If this package already has an install running, this call returns without
                    // moving to the next package.
                    if (isRunning(packageName) == InstallState.RUNNING) {
                        return;
                    }
                    mRunningMap.put(packageName, InstallState.RUNNING);
                }

                // The time is stored before the install starts, so the one-hour window counts from
                // the attempt even if the install fails.
                saveLastTime(packageName, System.currentTimeMillis());
                PluginInstallCallback callback = new PluginInstallCallback() {

                    @Override
                    public void onResult(String packageName, int errorcode,
                            String extro) {
                        synchronized (PluginSilentInstallManager.this) {
                            // The running mark is cleared whatever errorcode is reported, and the
                            // chain then continues.
                            mRunningMap.put(packageName, InstallState.NONE);
                        }
                        handleInstallNext(groupMap);
                    }

                };
                PluginInstallManager.getInstance(mAppContext).startInstall(
                        packageName, false, callback);
            } else {
                handleInstallNext(groupMap);
            }

        } else {
            handleInstallNext(groupMap);
        }
    }

    /**
     * A manual uninstall blocks silent install unless the cache reports the install as broken.
     */
    private boolean hasCacheManualUninstallAndNoForce(String pkg) {
        return hasCacheManualUninstall(pkg)
                && !PluginCache.getInstance(pkg)
                        .isInstallBroken(mAppContext);
    }

    /**
     * An empty or unparsable stored string yields an empty object, so earlier attempt times are
     * dropped.
     */
    private synchronized void initLastTimeCacheIfNeed() {
        if (mLastTimeCache == null) {
            String lastTimeStr = loadLastTimeCache();
            if (TextUtils.isEmpty(lastTimeStr)) {
                mLastTimeCache = new JSONObject();
            } else {
                try {
                    mLastTimeCache = new JSONObject(lastTimeStr);
                } catch (JSONException e) {
                    mLastTimeCache = new JSONObject();
                }
            }
        }
    }

    private synchronized InstallState isRunning(String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return InstallState.NONE;
        }

        return mRunningMap.containsKey(pkg) ? mRunningMap.get(pkg)
                : InstallState.NONE;
    }

    private synchronized String loadLastTimeCache() {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(mAppContext);
        return pref.getString(SP_SILENT_LAST_TIME, "");
    }

    /**
     * The whole JSON object is rewritten on each save.
     */
    private synchronized void saveLastTime(String pkg, long time) {
        if (!TextUtils.isEmpty(pkg)) {
            initLastTimeCacheIfNeed();
            if (mLastTimeCache != null) {
                try {
                    mLastTimeCache.put(pkg, time);
                } catch (JSONException e) {
                    if (BaseConfiger.isDebug()) {
                        e.printStackTrace();
                    }
                }
                saveLastTimeCache(mLastTimeCache.toString());
            }
        }
    }

    private synchronized void saveLastTimeCache(String str) {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(mAppContext);
        Editor editor = pref.edit();
        editor.putString(SP_SILENT_LAST_TIME, str);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }
    

    /**
     * The check and set happen under one lock, so a second call during a run returns at once.
     */
    public void doSilentInstall() {
        synchronized (this) {
            if (mRunning == InstallState.RUNNING) {
                return;
            }
            mRunning = InstallState.RUNNING;
        }

        if (!CommonUtils.isWifiNetworkConnected(mAppContext)) {
            synchronized (this) {
                mRunning = InstallState.NONE;
            }
            return;
        }

        handleInstallNext(PluginGroupManager.getAllPluginGroup(mAppContext));
    }

    /**
     * Returns 0 for an empty name or a package never counted.
     */
    public int getCacheCleanupCount(String pkg){
        int cnt = 0;
        if(!TextUtils.isEmpty(pkg)){
            SharedPreferences sp = mAppContext.getSharedPreferences(
                    SP_CLEANUP_UNINSTALL, Context.MODE_PRIVATE);
            cnt = sp.getInt(pkg, 0);
        }
        return cnt;
    }
    
    public boolean hasCacheCleanupUninstall(String pkg) {
        if (!TextUtils.isEmpty(pkg)) {
            SharedPreferences sp = mAppContext.getSharedPreferences(
                    SP_CLEANUP_UNINSTALL, Context.MODE_PRIVATE);
            int cnt = sp.getInt(pkg, 0);
            return cnt > 0;
        }
        return false;
    }

    public boolean hasCacheManualUninstall(String pkg) {
        if (!TextUtils.isEmpty(pkg)) {
            SharedPreferences sp = mAppContext.getSharedPreferences(
                    SP_MANUAL_UNINSTALL, Context.MODE_PRIVATE);
            String str = sp.getString(pkg, null);
            // Only the exact string "1" counts, so the "" written by removeCacheManualUninstall
            // reads as not uninstalled.
            return "1".equals(str);
        }
        return false;
    }

    public boolean hasCacheNoMoreTip(String pkg) {
        if (!TextUtils.isEmpty(pkg)) {
            SharedPreferences sp = mAppContext.getSharedPreferences(
                    SP_NO_MORE_TIP, Context.MODE_PRIVATE);
            return sp.getBoolean(pkg, false);
        }
        return false;
    }

    public void removeCacheManualUninstall(String pkg) {
        if (!TextUtils.isEmpty(pkg)) {
            SharedPreferences sp = mAppContext.getSharedPreferences(
                    SP_MANUAL_UNINSTALL, Context.MODE_PRIVATE);
            Editor editor = sp.edit();
            // The key is kept with an empty value rather than removed; hasCacheManualUninstall
            // treats that as false.
            editor.putString(pkg, "");
            editor.commit();
        }
    }

    public void saveCacheCleanupUninstall(String pkg) {
        if (!TextUtils.isEmpty(pkg)) {
            SharedPreferences sp = mAppContext.getSharedPreferences(
                    SP_CLEANUP_UNINSTALL, Context.MODE_PRIVATE);
            // Read-modify-write of the count: for example a stored 2 becomes 3, and a missing key
            // becomes 1.
            int cnt = sp.getInt(pkg, 0);
            Editor editor = sp.edit();
            editor.putInt(pkg, ++cnt);
            editor.apply();
        }
    }

    public void saveCacheManualUninstall(String pkg) {
        if (!TextUtils.isEmpty(pkg)) {
            SharedPreferences sp = mAppContext.getSharedPreferences(
                    SP_MANUAL_UNINSTALL, Context.MODE_PRIVATE);
            Editor editor = sp.edit();
            editor.putString(pkg, "1");
            editor.apply();
        }
    }

    public void saveCacheNoMoreTip(String pkg, boolean bNoMoreTip) {
        if (!TextUtils.isEmpty(pkg)) {
            SharedPreferences sp = mAppContext.getSharedPreferences(
                    SP_NO_MORE_TIP, Context.MODE_PRIVATE);
            Editor editor = sp.edit();
            editor.putBoolean(pkg, bNoMoreTip);
            editor.commit();
        }
    }
}
