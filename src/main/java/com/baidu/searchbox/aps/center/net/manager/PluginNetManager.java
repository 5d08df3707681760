/*
 * Refreshes plugin data from the network and notifies listeners when a refresh finishes.
 * updateNetData uses mUpdating so that only one refresh runs at a time, and builds a callback that
 * it first offers to the host's net-data provider. If the host declines, it sends a
 * PluginListActionTask carrying the highest known version of each plugin package. The callback
 * passes each returned plugin and each package's control data to PluginDBManager. onPluginList,
 * handleNetException and handleNoResponse each clear mUpdating and then notify listeners. The
 * instance monitor guards mListenerList and mUpdating.
 */
package com.baidu.searchbox.aps.center.net.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.searchbox.aps.base.Plugin;
import com.baidu.searchbox.aps.base.manager.PluginGroupManager;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.aps.center.db.manager.PluginDBManager;
import com.baidu.searchbox.aps.net.PluginActionTaskHelper;
import com.baidu.searchbox.aps.net.PluginList;
import com.baidu.searchbox.aps.net.PluginListActionTask;
import com.baidu.searchbox.aps.net.PluginListResponseCallback;
import com.baidu.searchbox.aps.net.PluginNetData;
import com.baidu.searchbox.aps.net.base.NetResponse;
import com.baidu.searchbox.aps.net.callback.NetCallbackManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 插件网络管理类
 */
public class PluginNetManager {
    private static final String TAG = "PluginNetManager";

    private static PluginNetManager sInstance;

    private Context mAppContext;
    private List<UpdateListener> mListenerList;
    /**
     * Set when a refresh starts and cleared only by one of the three finishing callbacks. While it
     * is set, updateNetData returns at once.
     */
    private boolean mUpdating = false;

    private PluginNetManager(Context context) {
        mAppContext = context.getApplicationContext();
        mListenerList = new ArrayList<UpdateListener>();
    }

    public synchronized static PluginNetManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PluginNetManager(context);
        }
        return sInstance;
    }

    private void handlePluginListNetResponse(int type, List<NetResponse<String>> sourceList, PluginList responseList) {
        // A null response, a null list or a null entry is skipped. Each plugin is passed to
        // handleNet one at a time, on whatever thread delivers the callback.
        if (responseList != null) {
            List<Plugin> pluginList = responseList.getPluginList();
            if (pluginList != null) {
                for (Plugin pnData : pluginList) {
                    if (pnData != null) {
                        if (BaseConfiger.isDebug()) {
                            Log.d(TAG, "handlePluginListNetResponse: " + pnData.toString());
                        }
                        // 处理插件网络数据
                        PluginDBManager.getInstance(mAppContext).handleNet(pnData);
                    }
                }
            }
        }
    }

    private void notifyUpdated() {
        // Listeners are copied under the lock and called outside it, so onUpdated can add or
        // remove listeners without a ConcurrentModificationException and without running while the
        // lock is held.
        List<UpdateListener> list = new ArrayList<UpdateListener>();
        synchronized (PluginNetManager.this) {
            for (UpdateListener listener : mListenerList) {
                list.add(listener);
            }
        }
        for (UpdateListener listener : list) {
            listener.onUpdated();
        }
    }

    public synchronized void addUpdateListener(UpdateListener listener) {
        if (listener != null) {
            boolean exist = false;
            // Checks by identity, so the same listener object is registered only once.
            // removeUpdateListener relies on List.remove, which compares with equals.
            for (UpdateListener l : mListenerList) {
                if (l == listener) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                mListenerList.add(listener);
            }
        }
    }

    public synchronized void removeUpdateListener(UpdateListener listener) {
        if (listener != null) {
            mListenerList.remove(listener);
        }
    }

    public void updateNetData() {
        synchronized (PluginNetManager.this) {
            // The check and the set happen inside one lock, so of two concurrent calls only one
            // starts a refresh.
            if (mUpdating) {
                return;
            }
            mUpdating = true;
        }
        PluginListResponseCallback responseCallback = new PluginListResponseCallback() {
            @Override
            protected void onPluginList(
                    int type, List<NetResponse<String>> list, PluginList pluginList) {
                handlePluginListNetResponse(type, list, pluginList);

                synchronized (PluginNetManager.this) {
                    mUpdating = false;
                }

                notifyUpdated();
            }

            @Override
            protected void onPluginData(String packageName, PluginNetData pnData) {
                if (BaseConfiger.isDebug()) {
                    Log.d(TAG,
                            "updateNetData parsePluginNetData:"
                                    + " packageName=" + packageName);
                }
                if (!TextUtils.isEmpty(packageName)) {
                    if (pnData == null) {
                        // A package with no control data gets an empty disable set and -1 for both
                        // the minimum and the forced version.
                        PluginDBManager.getInstance(mAppContext).handleControl(
                                packageName, new HashSet<Long>(), -1L, -1L);
                    } else {
                        Set<Long> set = PluginActionTaskHelper.parseDisable(pnData.disable);
                        long minVersion = pnData.minVersion;
                        // A forced update pins the served version, for example force true with
                        // version 25 gives 25. Without force the value is -1.
                        long forceVersion = pnData.force ?
                                pnData.version : -1L;
                        if (BaseConfiger.isDebug()) {
                            Log.d(TAG,
                                    "updateNetData parsePluginNetData:"
                                            + " disableSet=" + set.toArray()
                                            + ", minVersion=" + minVersion
                                            + ", forceVersion=" + forceVersion);
                        }
                        // 处理控制信息
                        PluginDBManager.getInstance(mAppContext).handleControl(
                                packageName, set, minVersion, forceVersion);
                    }
                }
            }

            @Override
            public void handleNetException(int type) {
                synchronized (PluginNetManager.this) {
                    mUpdating = false;
                }

                notifyUpdated();
            }

            @Override
            public void handleNoResponse(int type, List<NetResponse<String>> sourceList) {
                synchronized (PluginNetManager.this) {
                    mUpdating = false;
                }

                notifyUpdated();
            }
        };

        // 优先使用宿主提供的网络数据
        if (!NetCallbackManager.getInstance(mAppContext).getNetDataCallback()
                .getNetDataListInHost(responseCallback)) {
            // 使用网络请求获取网络数据
            PluginListActionTask pnDataTask = new PluginListActionTask(mAppContext);
            // Maps each package to the highest updateVersion among its installed, downloaded and
            // update plugins. For example, installed 3, downloaded 5 and no update gives 5. The
            // value is -1 when all three are absent.
            Map<String, Long> versionMap = new HashMap<String, Long>();
            Map<String, PluginGroupManager.PluginGroup> pluginGroupMap =
                    PluginGroupManager.getAllPluginGroup(mAppContext);
            if (pluginGroupMap != null) {
                Set<String> pgSet = pluginGroupMap.keySet();
                if (pgSet != null) {
                    for (String packageName : pgSet) {
                        if (!TextUtils.isEmpty(packageName)) {
                            PluginGroupManager.PluginGroup pluginGroup =
                                    pluginGroupMap.get(packageName);
                            if (pluginGroup == null) {
                                // A package whose group is null is still sent, with version -1.
                                versionMap.put(packageName, -1L);
                                continue;
                            }
                            long version = -1L;
                            if (pluginGroup.installPlugin != null) {
                                version = pluginGroup.installPlugin.updateVersion;
                            }
                            if (pluginGroup.downloadPlugin != null) {
                                if (version < pluginGroup.downloadPlugin.updateVersion) {
                                    version = pluginGroup.downloadPlugin.updateVersion;
                                }
                            }
                            if (pluginGroup.updatePlugin != null) {
                                if (version < pluginGroup.updatePlugin.updateVersion) {
                                    version = pluginGroup.updatePlugin.updateVersion;
                                }
                            }
                            versionMap.put(packageName, version);
                        }
                    }
                }
            }
            // The task sends the collected versions and reports through the same callback as the
            // host path, so both paths end in the same handling.
            pnDataTask.setPackageVersions(versionMap);
            pnDataTask.setResponseCallback(responseCallback);
            pnDataTask.execute();
        }
    }

    public interface UpdateListener {
        void onUpdated();
    }
}
