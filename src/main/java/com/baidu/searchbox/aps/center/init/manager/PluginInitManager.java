/*
 * Installs the preset plugin APKs bundled under the assets directory "megapp" once per host app
 * version, and tracks each package and the whole run through NONE, INITING and INITED states. The
 * singleton constructor runs initPreset, which triggers a one-time host data export and then loads
 * the preset plugin map only if the stored preset host version is below the current app version; a
 * null map means nothing needs installing. The public doInit(InitCallback) registers the caller
 * and starts the private doInit for each plugin, which either installs the bundled APK or records
 * the preset as failed. Each outcome passes through handleInited, which sends onInited to the
 * callbacks and calls checkAllInited. When every preset package reaches INITED, the current app
 * version is saved to default shared preferences, and the pending callbacks receive onFinish
 * before the list is cleared.
 */
package com.baidu.searchbox.aps.center.init.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.megapp.install.IInstallCallBack;
import com.baidu.megapp.pm.MAPackageManager;
import com.baidu.megapp.util.MegUtils;
import com.baidu.searchbox.aps.base.manager.PluginStatisticManager;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.aps.base.utils.CommonUtils;
import com.baidu.searchbox.aps.center.callback.CenterCallbackController;
import com.baidu.searchbox.aps.center.callback.PresetCallback;
import com.baidu.searchbox.aps.center.db.manager.PluginDBManager;
import com.baidu.searchbox.aps.center.init.manager.preset.PresetPlugin;
import com.baidu.searchbox.aps.center.init.manager.preset.PresetPlugin.CpuMatchRule;
import com.baidu.searchbox.aps.center.install.manager.InstallManager;
import com.baidu.searchbox.aps.center.install.manager.InstallTaskState;
import com.baidu.searchbox.aps.center.ui.center.PluginCenterDataManager;
import com.baidu.searchbox.aps.net.base.NetBaseUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
* 主要描述插件管理中心 初始化相关(预置安装)操作
* */
public class PluginInitManager {
    private static final String TAG = "PluginInitManager";

    /**
     * Default shared preferences key holding the app version for which preset init last completed;
     * needInit compares against it and saveAllInited writes it.
     */
    private static final String SP_PRESET_HOST_VERSION = "aps_preset_host_version";
    private static final String PRESET_PLUGIN_DIR = "megapp";
    private static final String PRESET_PLUGIN_SUFFIX = ".apk";

    /**
     * Value read back when a version key was never written, so 0 means "not recorded yet".
     */
    private static final int DEFAULT_HOST_VERSION = 0;
    /**
     * Key for the one-time host data export; needExportData treats a stored 0 as "export not
     * done", and saveExportData replaces it with the app version.
     */
    private static final String SP_EXPORT_DATA_HOST_VERSION = "aps_export_data_host_version";

    private Context mAppContext;
    /**
     * Overall init state across all presets, read and written only while holding this object's
     * lock.
     */
    private InitState mState;
    /**
     * Callbacks waiting for init events; notifyFinish takes the list and sets this to null, so a
     * registered callback gets onFinish once, and a later doInit builds a fresh list.
     */
    private List<InitCallback> mInitList;
    /**
     * Package name to preset descriptor, loaded only in the constructor; it stays null when
     * needInit returned false, which the query methods treat as "all inited".
     */
    private Map<String, PresetPlugin> mPresetPluginMap;
    /**
     * Per-package state, created lazily by setStateMap; a package absent from it reads as NONE
     * through getState.
     */
    private Map<String, InitState> mStateMap;
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile PluginInitManager sInstance = null;

    public interface InitCallback {
        public void onFinish();

        public void onInited(String packageName);
    }

    private enum InitState {
        NONE, INITING, INITED
    }

    /**
     * Only the context passed on the first call is used, and only its application context is kept,
     * so later callers' contexts are ignored.
     */
    public static PluginInitManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (PluginInitManager.class) {
                if (sInstance == null) {
                    sInstance = new PluginInitManager(context);
                }
            }
        }
        return sInstance;
    }

    private PluginInitManager(Context context) {
        mState = InitState.NONE;
        mAppContext = context.getApplicationContext();
        // The preset work runs inside the constructor, so the export callback and preference reads
        // happen on whichever thread first calls getInstance.
        initPreset();
    }

    /**
     * Null callbacks are ignored, and because the size check happens before the add, the list
     * holds at most 101 entries; extra callbacks are dropped and never notified.
     */
    private synchronized void addCallback(InitCallback callback) {

        if (mInitList == null) {
            mInitList = new ArrayList<InitCallback>();
        }

        if (callback != null) {
            if (mInitList.size() <= 100) {
                mInitList.add(callback);
            }
        }

    }

    /**
     * Completion needs the state map to hold exactly as many entries as the preset map, with every
     * one INITED. For example, with 3 presets of which only 2 have started, the counts 3 and 2
     * differ and nothing happens. A null preset map finishes at once.
     */
    private void checkAllInited() {
        if (mPresetPluginMap == null) {
            synchronized (this) {
                mState = InitState.INITED;
            }
            saveAllInited();
            notifyFinish();
        } else {
            int cnt = 0;
            // The keys are copied under the lock so the loop below does not iterate the live map
            // while setStateMap may be adding to it.
            Set<String> pkgs = new HashSet<String>();
            synchronized (this) {
                if (mStateMap != null) {
                    cnt = mStateMap.size();
                    Set<String> set = mStateMap.keySet();
                    if (set != null) {
                        for (String item : set) {
                            pkgs.add(item);
                        }
                    }
                }
            }

            if (mPresetPluginMap.size() == cnt) {
                for (String pkg : pkgs) {
                    if (getState(pkg) != InitState.INITED) {
                        return;
                    }
                }
                synchronized (this) {
                    mState = InitState.INITED;
                }
                saveAllInited();
                notifyFinish();
            }
        }
    }

    /**
     * The check and the INITING mark happen under one lock so two callers cannot both start the
     * same plugin; hasInited also returns true for packages outside the preset map, so those are
     * skipped.
     */
    private void doInit(final PresetPlugin plugin) {
        synchronized (this) {
            if (hasInited(plugin.getPackageName())) {
                if (BaseConfiger.isDebug()) {
                    Log.d(TAG, "doInit: has inited packageName="
                            + plugin.getPackageName());
                }
                return;
            }

            if (getState(plugin.getPackageName()) == InitState.INITING) {
                if (BaseConfiger.isDebug()) {
                    Log.d(TAG, "doInit: state initing packageName="
                            + plugin.getPackageName());
                }
                return;
            }

            setStateMap(plugin.getPackageName(), InitState.INITING);
        }

        // True only when the plugin passes the CPU rules and its APK exists in assets.
        if (containsLocalApk(plugin.getPackageName())) {
            if (BaseConfiger.isDebug()) {
                Log.d(TAG, "doInit: contains local apk, packageName="
                        + plugin.getPackageName());
            }
            // Both install callbacks write the preset result to the DB, record a statistic when a
            // task state exists, and call handleInited, so a failed install still counts toward
            // completion.
            MAPackageManager.getInstance(mAppContext).installBuildinApk(
                    plugin.getPackageName(), new IInstallCallBack() {

                        @Override
                        public void onPacakgeInstalled(String packageName) {
                            if (BaseConfiger.isDebug()) {
                                Log.d(TAG,
                                        "doInit onPacakgeInstalled: packageName="
                                                + packageName);
                            }
                            // 写db
                            PluginDBManager.getInstance(mAppContext)
                                    .handlePreset(true, plugin);
                            // 统计
                            InstallTaskState taskState = InstallManager.getInstance(mAppContext).getTaskState(packageName);
                                    
                            if (taskState != null) {
                                // The cleanup prefix is added only when the stored cleanup count
                                // is above 0; for a count of 2 the extra text becomes "Extro Info:
                                // cleanup count= 2 |Install Type: " followed by the policy.
                                String cleanupInfo = PluginSilentInstallManager.getInstance(mAppContext)
                                .hasCacheCleanupUninstall(packageName) ? "Extro Info: cleanup count= " + PluginSilentInstallManager.getInstance(mAppContext).getCacheCleanupCount(packageName) + " |" : "";
                                PluginStatisticManager
                                        .getInstance(mAppContext)
                                        .addInstallStatistic(
                                                1,
                                                packageName, 
                                                cleanupInfo + "Install Type: " + taskState.silentInstallPolicy);
                            }
                            // The key comes from the plugin rather than the callback argument, so
                            // the INITED mark lands on the same key that was set to INITING.
                            handleInited(plugin.getPackageName());
                        }

                        @Override
                        public void onPackageInstallFail(String packageName,
                                String status, String detail) {
                            if (BaseConfiger.isDebug()) {
                                Log.d(TAG,
                                        "doInit onPackageInstallFail: packageName="
                                                + packageName);
                            }
                            // 写db
                            PluginDBManager.getInstance(mAppContext)
                                    .handlePreset(false, plugin);
                            // 统计
                            InstallTaskState taskState = InstallManager.getInstance(mAppContext).getTaskState(packageName);
                            if (taskState != null) {
                                String cleanupInfo = PluginSilentInstallManager.getInstance(mAppContext)
                                        .hasCacheCleanupUninstall(packageName) ? "Extro Info: cleanup count= " + PluginSilentInstallManager.getInstance(mAppContext).getCacheCleanupCount(packageName) + " |" : "";
                                PluginStatisticManager
                                        .getInstance(mAppContext)
                                        .addInstallStatistic(
                                                2,
                                                packageName,
                                                cleanupInfo + "Install Type: " + taskState.silentInstallPolicy + " | " + detail);
                            }
                            handleInited(plugin.getPackageName());
                        }

                    });
        } else {
            // Without a usable bundled APK, the preset is recorded as failed and marked inited
            // right away on this thread.
            if (BaseConfiger.isDebug()) {
                Log.d(TAG, "doInit: no local apk, packageName="
                        + plugin.getPackageName());
            }
            // 写db
            PluginDBManager.getInstance(mAppContext).handlePreset(false,
                    plugin);
            handleInited(plugin.getPackageName());
        }
    }

    /**
     * An empty name or a state map that was never created both read as NONE.
     */
    private synchronized InitState getState(String packageName) {
        if (!TextUtils.isEmpty(packageName) && mStateMap != null) {
            if (!mStateMap.containsKey(packageName)) {
                return InitState.NONE;
            }
            return mStateMap.get(packageName);
        }
        return InitState.NONE;
    }

    /**
     * The state is set before checkAllInited runs so that check counts this package; the plugin
     * center is messaged for every package, not only at the end.
     */
    private void handleInited(String packageName) {
        setStateMap(packageName, InitState.INITED);
        notifyInited(packageName);
        PluginCenterDataManager.getInstance(mAppContext)
                .sendMsgToPluginCenter();
        checkAllInited();
    }

    private void initPreset() {
        if (BaseConfiger.isDebug()) {
            Log.d(TAG, "initPreset");
        }
        // 导出数据
        if (needExportData()) {
            PresetCallback callback = CenterCallbackController.getInstance(
                    mAppContext).getPresetCallback();
            if (callback != null) {
                // The flag is saved even when no callback is registered, so the export is
                // attempted only once.
                callback.exportDataInHost();
            }
            saveExportData();
        }

        // 初始化预置相关
        if (needInit()) {
            // 读取预置APK列表(含版本信息)
            mPresetPluginMap = PresetInformationManager.getInstance(mAppContext).getPresetPlugins();
        }
    }

    /**
     * No rules, or an empty CPU model string, count as a match. Otherwise the plugin matches if
     * any rule's model is a substring of the CPU model and either feature is empty or the CPU
     * feature contains the rule's feature. For example, rule feature "f1" and CPU features "f0 f1"
     * match.
     */
    private boolean matchCpuInfo(PresetPlugin presetPlugin) {
        if (presetPlugin.cpuMatchRules == null) {
            return true;
        }

        String model = NetBaseUtils.CpuInfo.getCpuModel();

        if (!TextUtils.isEmpty(model)) {
            String feature = NetBaseUtils.CpuInfo.getCpuFeature();
            for (CpuMatchRule rule : presetPlugin.cpuMatchRules) {
                if (model.contains(rule.model)) {
                    if (TextUtils.isEmpty(feature)
                            || TextUtils.isEmpty(rule.feature)) {
                        return true;
                    }

                    if (feature.contains(rule.feature)) {
                        return true;
                    }
                }
            }

            // Rules exist and the model is known, but no rule matched.
            return false;
        }

        return true;
    }

    private boolean needExportData() {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(mAppContext);

        return pref.getInt(SP_EXPORT_DATA_HOST_VERSION, DEFAULT_HOST_VERSION) == DEFAULT_HOST_VERSION;
    }

    /**
     * A host upgrade raises the app version above the stored value, so preset init runs again for
     * the new version.
     */
    private boolean needInit() {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(mAppContext);

        return pref.getInt(SP_PRESET_HOST_VERSION, DEFAULT_HOST_VERSION) < CommonUtils
                .getAppVersion(mAppContext);
    }

    /**
     * The list is taken and cleared under the lock, while the callbacks themselves run outside it.
     */
    private void notifyFinish() {
        List<InitCallback> initList = null;

        synchronized (this) {
            initList = mInitList;
            mInitList = null;
        }

        if (initList != null) {
            for (InitCallback item : initList) {
                item.onFinish();
            }
        }
    }

    private void notifyInited(InitCallback callback, String packageName) {
        if (callback != null) {
            callback.onInited(packageName);
        }
    }

    /**
     * Callbacks stay registered after onInited; only notifyFinish removes them.
     */
    private void notifyInited(String packageName) {
        List<InitCallback> initList = null;

        synchronized (this) {
            initList = mInitList;
        }

        if (initList != null) {
            for (InitCallback item : initList) {
                notifyInited(item, packageName);
            }
        }
    }

    private void saveAllInited() {
        int code = CommonUtils.getAppVersion(mAppContext);
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(mAppContext);

        Editor editor = pref.edit();
        editor.putInt(SP_PRESET_HOST_VERSION, code);
        // apply writes asynchronously, so a process death right after this may leave the old
        // version stored and cause init to rerun.
        editor.apply();
    }

    private void saveExportData() {
        int code = CommonUtils.getAppVersion(mAppContext);
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(mAppContext);

        Editor editor = pref.edit();
        editor.putInt(SP_EXPORT_DATA_HOST_VERSION, code);
        editor.apply();
    }

    /**
     * Empty package names are ignored, so they never enter the state map.
     */
    private synchronized void setStateMap(String packageName,
            InitState state) {
        if (!TextUtils.isEmpty(packageName)) {
            if (mStateMap == null) {
                mStateMap = new HashMap<String, InitState>();
            }
            mStateMap.put(packageName, state);
        }
    }

    /**
     * The asset at "megapp/<packageName>.apk" is opened only to test whether it exists; an
     * IOException leaves the result false, and a package that is not preset or fails matchCpuInfo
     * is never looked up.
     */
    public synchronized boolean containsLocalApk(final String packageName) {
        
        boolean isContain = false;
        if(mPresetPluginMap != null && mPresetPluginMap.get(packageName) != null
                && matchCpuInfo(mPresetPluginMap.get(packageName))){
            InputStream is = null;
            try {
                is = mAppContext.getAssets().open(
                        PRESET_PLUGIN_DIR + File.separator + packageName
                                + PRESET_PLUGIN_SUFFIX);
                isContain = true;
            } catch (IOException e) {
                if(BaseConfiger.isDebug()){
                    e.printStackTrace();
                }
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        if (BaseConfiger.isDebug()) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return isContain;
    }

    public void doInit(InitCallback callback) {
        boolean hasFinish = false;

        synchronized (this) {
            // The callback is registered before the state check, so a caller arriving while
            // INITING still gets onInited and onFinish from the run already in progress.
            addCallback(callback);
            if (mState == InitState.INITING) {
                return;
            }

            if (mState == InitState.INITED) {
                hasFinish = true;
            }
        }

        if (hasFinish) {
            // Already finished: every pending callback, including the new one, gets onFinish
            // immediately.
            notifyFinish();
            return;
        }

        synchronized (this) {
            mState = InitState.INITING;
        }
        
        // An empty or missing preset map finishes right away and stores the current version, so
        // needInit is false on the next launch.
        if (mPresetPluginMap != null && mPresetPluginMap.size() != 0) {
            Set<String> set = mPresetPluginMap.keySet();

            for (String packageName : set) {
                if (MegUtils.isDebug()) {
                    Log.d(TAG, "Preset init pkg: " + packageName);
                }
                // Each plugin either completes on this thread or through its install callback;
                // whichever handleInited comes last sees every package INITED and triggers finish.
                doInit(mPresetPluginMap.get(packageName));
            }

        } else {
            synchronized (this) {
                mState = InitState.INITED;
            }
            saveAllInited();
            notifyFinish();
        }
    }

    /**
     * Starts one preset by name without touching the overall state; names not in the preset map
     * are ignored.
     */
    public void doInit(String packageName) {
        if (mPresetPluginMap != null) {
            PresetPlugin plugin = mPresetPluginMap.get(packageName);

            if (plugin != null) {
                doInit(plugin);
            }
        }

    }

    public synchronized PresetPlugin getPresetPlugin(
            String packageName) {
        if (mPresetPluginMap != null && mPresetPluginMap.size() != 0) {
            if (mPresetPluginMap.containsKey(packageName)) {
                // Callers get a new PresetPlugin built from the stored one, not the instance kept
                // in the map.
                PresetPlugin host = new PresetPlugin(
                        mPresetPluginMap.get(packageName));
                return host;
            }
            return null;
        }
        return null;
    }

    /**
     * 获得预置插件APK版本
     */
    public synchronized long getPresetPluginVersion(String packageName) {
        // Returns -1 when no preset map was loaded or the package is not preset.
        if (mPresetPluginMap != null && mPresetPluginMap.containsKey(packageName)) {
            return mPresetPluginMap.get(packageName).version;
        }
        return -1;
    }

    /**
     * True also when there was nothing to preset, which lets callers proceed without calling
     * doInit.
     */
    public synchronized boolean hasAllInited() {
        if (mPresetPluginMap == null || mPresetPluginMap.size() == 0
                || mState == InitState.INITED) {
            return true;
        }
        return false;
    }

    /**
     * True for any package outside the preset set, so gating checks elsewhere only wait on real
     * presets still in progress.
     */
    public synchronized boolean hasInited(String packageName) {
        if (mPresetPluginMap == null || mPresetPluginMap.size() == 0
                || !mPresetPluginMap.containsKey(packageName)
                || getState(packageName) == InitState.INITED) {
            return true;
        }
        return false;
    }

}
