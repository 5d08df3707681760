/*
 * Process-wide registry of per-plugin install data, keyed by plugin name: callbacks waiting for a
 * result, download listeners, install listeners, per-plugin managers and task states, plus install
 * state persisted as JSON in SharedPreferences. Every method that touches the maps locks on the
 * single instance. The notify methods copy or detach the registered objects under that lock and
 * call them outside it. Each waiting callback hears one result, because notifyCallbacks removes
 * the list it delivers. Every method except loadInstallState ignores an empty plugin name.
 */
package com.baidu.searchbox.aps.center.install.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.aps.center.install.api.PluginInstallCallback;
import com.baidu.searchbox.aps.center.install.process.InstallListener;
import com.baidu.searchbox.aps.download.DownloadListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插件安装的管理类
 */
public final class InstallManager {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile InstallManager instance = null;
    private Context appContext;
    /**
     * Callbacks waiting for the next result of each plugin. notifyCallbacks removes an entry when
     * it delivers it.
     */
    private Map<String, List<PluginInstallCallback>> callbacksMap = new HashMap<>();
    private Map<String, DownloadListener> installersMap = new HashMap<>();
    private Map<String, PluginInstallManager2> pluginInfoMap = new HashMap<>();
    private Map<String, InstallTaskState> taskStateMap = new HashMap<>();
    /**
     * Install listeners per plugin. The notify methods read them through the copies made by
     * getListeners.
     */
    private Map<String, List<InstallListener>> listenerMap = new HashMap<>();

    /**
     * 初始化信息,上下文环境
     * @param context 环境
     */
    private InstallManager(Context context) {
        super();
        this.appContext = context.getApplicationContext();
    }
    /**
     * 取实例
     */
    public static InstallManager getInstance(Context context) {
        // Only the first call, which creates the instance, uses its context; later calls ignore
        // their argument. The unlocked first check avoids taking the lock once the instance
        // exists.
        if (instance == null) {
            synchronized (InstallManager.class) {
                if (instance == null) {
                    instance = new InstallManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 取插件的安装监听者列表
     * @param namespace 插件名
     * @return 返回获得的安装监听者列表的副本，插件名为空时返回null
     */
    private List<InstallListener> getListeners(String namespace) {
        List<InstallListener> listeners = null;
        if (!TextUtils.isEmpty(namespace)) {
            // Copying under the lock lets callers loop over the listeners outside it. A listener
            // that adds or removes listeners for the same plugin during a notification therefore
            // does not disturb the loop.
            listeners = new ArrayList<>();
            List<InstallListener> list;
            synchronized(this) {
                if (listenerMap.containsKey(namespace)) {
                    list = listenerMap.get(namespace);
                    if (list != null) {
                        for (InstallListener l : list) {
                            listeners.add(l);
                        }
                    }
                }
            }
        }
        return listeners;
    }
    /**
     * 取插件的下载监听者
     */
    public synchronized DownloadListener getInstaller(String namespace) {
        return !TextUtils.isEmpty(namespace)? installersMap.get(namespace) : null;
    }
    /**
     * 给插件的安装监听者组列表中的每个Listener设置插件信息和安装的状态
     */
    public void notifyStateChanged(String namespace, int state) {
        if (!TextUtils.isEmpty(namespace)) {
            List<InstallListener> listeners = getListeners(namespace);
            // getListeners returns an empty list, never null, for a non-empty name, so this loop
            // is safe when nobody is registered.
            for (InstallListener l : listeners) {
                l.onStateChangeBefore(namespace, state);
            }
        }
    }
    /**
     * 给插件的安装监听者组列表中的每个Listener设置插件的信息和安装进度
     */
    public void notifyProgressDetail(
            String namespace, int downloadedSize, int totalSize, int state) {
        if (!TextUtils.isEmpty(namespace)) {
            List<InstallListener> listeners = getListeners(namespace);
            for (InstallListener l : listeners) {
                l.onProgress(namespace, downloadedSize, totalSize, state);
            }
        }
    }
    /**
     * 给插件的安装监听者组列表中的每个Listener设置插件的信息和下载进度
     */
    public void notifyProgressUpdate(
            String namespace, int downloadedSize, int totalSize, int state) {
        if (!TextUtils.isEmpty(namespace)) {
            List<InstallListener> listeners = getListeners(namespace);
            for (InstallListener l : listeners) {
                l.onDownloadUpdate(namespace, downloadedSize, totalSize, state);
            }
        }
    }
    /**
     * 给插件的安裝监听者组列表中的每个Listener设置插件信息
     */
    public void notifyInstallStart(String namespace) {
        if (!TextUtils.isEmpty(namespace)) {
            List<InstallListener> listeners = getListeners(namespace);
            for (InstallListener l : listeners) {
                l.onCheckNetStart(namespace);
            }
        }
    }
    /**
     * 给插件的安装回调集合中的每个Callback设置插件信息和安装结果的出错码以及错误信息，回调后移除
     */
    public void notifyCallbacks(String namespace, int errorCode, String errorString) {
        if (!TextUtils.isEmpty(namespace)) {
            List<PluginInstallCallback> cbs = null;
            synchronized(this) {
                if (callbacksMap.containsKey(namespace)) {
                    // Removing the whole list means each registered callback hears only one
                    // result. A later install must add its callbacks again.
                    cbs = callbacksMap.remove(namespace);
                }
            }
            if (cbs != null) {
                for (PluginInstallCallback cb : cbs) {
                    // Runs outside the lock, so other threads can register callbacks while results
                    // are delivered. A callback added now goes into a new list for the next
                    // result.
                    cb.onResult(namespace, errorCode, errorString);
                }
            }
        }
    }
    /**
     * 给插件名与其下载监听者的映射添加一个新的下载监听者
     */
    public synchronized void putInstaller(String namespace, DownloadListener installer) {
        if (!TextUtils.isEmpty(namespace) && installer != null) {
            // A second installer for the same plugin replaces the first.
            installersMap.put(namespace, installer);
        }
    }
    /**
     * 插件是否已有下载监听者
     */
    public synchronized boolean hasInstaller(String namespace) {
        return !TextUtils.isEmpty(namespace) ? installersMap.containsKey(namespace) : false;
    }
    /**
     * 给插件名与其安装回调集合的映射添加一个新的安装回调
     */
    public synchronized void addCallback(String namespace, PluginInstallCallback callback) {
        if (!TextUtils.isEmpty(namespace) && callback != null) {
            List<PluginInstallCallback> list;
            if (callbacksMap.containsKey(namespace)) {
                list = callbacksMap.get(namespace);
            } else {
                list = new ArrayList<>();
                callbacksMap.put(namespace, list);
            }
            // Duplicates are detected by identity (==), not equals. The same callback object is
            // stored once, but two equal yet distinct objects are both kept.
            boolean contains = false;
            for (Iterator<PluginInstallCallback> iter = list.iterator(); iter.hasNext();) {
                PluginInstallCallback cb = iter.next();
                if (cb == callback) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                list.add(callback);
            }
        }
    }
    /**
     * 给插件名与其安装监听者集合的映射添加一个新的安装监听者
     */
    public synchronized void addListener(String namespace, InstallListener listener) {
        if (!TextUtils.isEmpty(namespace) && listener != null) {
            List<InstallListener> list;
            if (listenerMap.containsKey(namespace)) {
                list = listenerMap.get(namespace);
            } else {
                list = new ArrayList<>();
                listenerMap.put(namespace, list);
            }
            // Uses the same identity check as addCallback, so re-adding a listener object leaves
            // one entry.
            boolean contains = false;
            for (Iterator<InstallListener> iter = list.iterator(); iter.hasNext();) {
                InstallListener l = iter.next();
                if (l == listener) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                list.add(listener);
            }
        }
    }
    /**
     * 给插件名与其安装监听者列表的映射删除一个安装监听者
     */
    public synchronized void removeListener(String namespace, InstallListener listener) {
        if (!TextUtils.isEmpty(namespace) && listenerMap.containsKey(namespace)){
            List<InstallListener> listeners = listenerMap.get(namespace);
            if (listeners != null) {
                // List.remove drops only the first match, found by equals. An emptied list stays
                // in the map.
                listeners.remove(listener);
            }
        }
    }
    /**
     * 以插件名为键，把插件状态信息保存到"aps_install_state_info"中
     */
    public synchronized void saveInstallState(String namespace, InstallStateInfo state) {
        if (!TextUtils.isEmpty(namespace) && state != null) {
            SharedPreferences.Editor editor = appContext
                    .getSharedPreferences("aps_install_state_info",
                            Context.MODE_PRIVATE).edit();
            // commit writes to disk before returning, unlike apply.
            editor.putString(namespace, state.toJson());
            editor.commit();
        }
    }
    /**
     * 清除"aps_install_state_info"中该插件的状态信息
     */
    public synchronized void clearInstallState(String namespace) {
        if (!TextUtils.isEmpty(namespace)) {
            SharedPreferences.Editor editor = appContext
                    .getSharedPreferences("aps_install_state_info",
                            Context.MODE_PRIVATE).edit();
            // The key is kept with an empty string rather than removed. loadInstallState treats
            // that exactly like a missing key, because parseFromJson returns null for empty input.
            editor.putString(namespace, "");
            editor.commit();
        }
    }
    /**
     * 清除插件的状态信息并重置任务状态
     */
    public synchronized void resetInstall(String namespace) {
        // Both calls re-enter this instance's lock, which Java allows on the same thread.
        clearInstallState(namespace);
        resetTaskState(namespace);
    }
    /**
     * 重置任务状态
     */
    public synchronized void resetTaskState(String namespace) {
        InstallTaskState state = getTaskState(namespace);
        // If no task state is registered for the plugin, or the name is empty, this does nothing.
        if (state != null) {
            state.reset();
        }
    }
    /**
     * 根据插件名取插件信息
     */
    public synchronized PluginInstallManager2 getPluginInfo(String namespace) {
        return !TextUtils.isEmpty(namespace)? pluginInfoMap.get(namespace) : null;
    }
    /**
     * 根据插件名取任务状态信息
     */
    public synchronized InstallTaskState getTaskState(String namespace) {
        return !TextUtils.isEmpty(namespace)? taskStateMap.get(namespace) : null;
    }
    /**
     * 设置任务状态信息
     */
    public synchronized void setTaskState(String namespace, InstallTaskState state) {
        if (!TextUtils.isEmpty(namespace) && state != null) {
            // Replaces any earlier state object for the plugin. Null states are not stored, so a
            // lookup never returns a stored null.
            taskStateMap.put(namespace, state);
        }
    }
    /**
     * 设置插件信息
     */
    public synchronized void setPluginInfo(String namespace, PluginInstallManager2 pluginInfo) {
        if (!TextUtils.isEmpty(namespace) && pluginInfo != null) {
            pluginInfoMap.put(namespace, pluginInfo);
        }
    }
    /**
     * 从"aps_install_state_info"读取插件状态信息
     */
    public synchronized InstallStateInfo loadInstallState(String namespace) {
        SharedPreferences sp = appContext.getSharedPreferences(
                "aps_install_state_info", Context.MODE_PRIVATE);
        // A missing key yields null, which parseFromJson turns into a null result. An unreadable
        // or incomplete entry also returns null.
        String json = sp.getString(namespace, null);
        return InstallStateInfo.parseFromJson(json);
    }

    /**
     * Persisted install state of one plugin, written by toJson and read back by parseFromJson
     * under the keys package_name, check_net_state, need_restart, has_download and auto_pause.
     */
    public static class InstallStateInfo {
        public String packageName;
        public int checkNetState = 1;
        public boolean needRestart = false;
        public boolean hasDownload = false;
        public boolean autoPause = false;

        /**
         * 将JSON字符串生成状态信息模型，为空或解析失败时返回null
         */
        public static InstallStateInfo parseFromJson(String json) {
            InstallStateInfo state = null;
            if (!TextUtils.isEmpty(json)) {
                state = new InstallStateInfo();
                try {
                    // All five keys are required, because getString, getInt and getBoolean throw
                    // JSONException for a missing key. For example, {"package_name":"a"} alone
                    // returns null, not a partly filled state.
                    JSONObject object = new JSONObject(json);
                    state.packageName = object.getString("package_name");
                    state.checkNetState = object.getInt("check_net_state");
                    state.needRestart = object.getBoolean("need_restart");
                    state.hasDownload = object.getBoolean("has_download");
                    state.autoPause = object.getBoolean("auto_pause");
                } catch(JSONException e) {
                    // Discards the partly filled object, so callers see either a complete state or
                    // null.
                    state = null;
                    if (BaseConfiger.isDebug()) {
                        e.printStackTrace();
                    }
                }
            }
            return state;
        }
        /**
         * 以JSON形式组建需保存的插件信息
         */
        public String toJson() {
            String json = null;
            JSONObject object = new JSONObject();
            try {
                // An empty package name is left out. Since parseFromJson requires package_name,
                // such a state comes back as null after being saved and loaded again.
                if (!TextUtils.isEmpty(packageName)) {
                    object.put("package_name", packageName);
                }
                object.put("check_net_state", checkNetState);
                object.put("need_restart", needRestart);
                object.put("has_download", hasDownload);
                object.put("auto_pause", autoPause);
            } catch(JSONException e) {
                if (BaseConfiger.isDebug()) {
                    e.printStackTrace();
                }
            }
            // Built after the try, so the result is never null. At worst it holds the keys put
            // before a failure.
            json = object.toString();
            return json;
        }
    }
}
