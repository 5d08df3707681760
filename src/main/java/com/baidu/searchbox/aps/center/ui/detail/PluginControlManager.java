/*
 * Fetches plugin control data for one package at a time over the network, writes the results into
 * the plugin database, and notifies a UI Handler when a fetch ends. requestControl marks a package
 * RUNNING in a lock-guarded state map and starts fetchControl. fetchControl first lets the host
 * supply the data and otherwise runs a PluginOneActionTask. The response callback stores plugin
 * rows or control limits, then notifyEmptyKey resets the package to NONE and posts message 1 with
 * the package name to the handler given to setHandler. A package reset to NONE can be requested
 * again.
 */
package com.baidu.searchbox.aps.center.ui.detail;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.baidu.searchbox.aps.base.Plugin;
import com.baidu.searchbox.aps.center.db.manager.PluginDBManager;
import com.baidu.searchbox.aps.net.PluginList;
import com.baidu.searchbox.aps.net.PluginListResponseCallback;
import com.baidu.searchbox.aps.net.PluginActionTaskHelper;
import com.baidu.searchbox.aps.net.PluginNetData;
import com.baidu.searchbox.aps.net.PluginOneActionTask;
import com.baidu.searchbox.aps.net.base.NetResponse;
import com.baidu.searchbox.aps.net.callback.NetCallbackManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PluginControlManager {

    /**
     * Single instance created lazily under the class lock; it keeps only the application context,
     * so no Activity is retained.
     */
    private static PluginControlManager sInstance;

    private Context mContext;

    /**
     * Maps a package name to its fetch state; only RUNNING or NONE are stored, and a missing key
     * counts as NONE. Guarded by this object's lock.
     */
    private Map<String, FetchState> mStateMap;

    private Handler mHandler;

    private PluginControlManager(Context context) {
        mContext = context.getApplicationContext();
        mStateMap = new HashMap<String, FetchState>();
    }

    public synchronized static PluginControlManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PluginControlManager(context);
        }
        return sInstance;
    }

    private synchronized void putState(String packageName, FetchState state) {
        if (!TextUtils.isEmpty(packageName)) {
            mStateMap.put(packageName, state);
        }
    }

    /**
     * Ends a fetch: it resets the state so a later requestControl can start a new fetch, then
     * tells the handler. Empty package names are ignored.
     */
    private void notifyEmptyKey(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            putState(packageName, FetchState.NONE);
            sendStateMessage(packageName);
        }
    }

    private void fetchControl(final String packageName) {
        PluginListResponseCallback callback = new PluginListResponseCallback() {

            @Override
            protected void onPluginList(int resultCode, List<NetResponse<String>> responses,
                                        PluginList pluginList) {
                if (pluginList == null) {
                    notifyEmptyKey(packageName);
                } else {
                    List<Plugin> netPlugins = pluginList.getPluginList();
                    if (netPlugins == null || netPlugins.size() == 0) {
                        notifyEmptyKey(packageName);
                    } else {
                        // Each returned plugin is merged into the database before the package is
                        // reset and the handler notified.
                        for (Plugin netPlugin : netPlugins) {
                            PluginDBManager manager = PluginDBManager.getInstance(mContext);
                            manager.handleNet(netPlugin);
                        }
                        notifyEmptyKey(packageName);
                    }
                }
            }

            @Override
            protected void onPluginData(String requeststr, PluginNetData pluginNetData) {
                if (!TextUtils.isEmpty(packageName)) {
                    if (pluginNetData == null) {
                        // 无控制数据：禁用集合为空，版本限制均为 -1
                        PluginDBManager.getInstance(mContext).handleControl(packageName, new HashSet<Long>(), -1L, -1L);
                    } else {
                        Set<Long> disableSet = PluginActionTaskHelper.parseDisable(pluginNetData.disable);
                        long minVersion = pluginNetData.minVersion;
                        // The force version is passed only when the server sets force; otherwise
                        // it is -1, as in the no-data case above.
                        long forceVersion = pluginNetData.force ? pluginNetData.version : -1L;
                        PluginDBManager.getInstance(mContext).handleControl(packageName, disableSet, minVersion,
                                forceVersion);
                    }
                }
            }

            @Override
            public void handleNetException(int e) {
                notifyEmptyKey(packageName);
            }

            @Override
            public void handleNoResponse(int resultCode, List<NetResponse<String>> responses) {
                notifyEmptyKey(packageName);
            }
        };

        // When the host takes the request (returns true), the callback is handed to it; only
        // otherwise does this class run its own task.
        if (!NetCallbackManager.getInstance(mContext).getNetDataCallback().getNetDataInHost
                (packageName, callback)) {
            PluginOneActionTask task = new PluginOneActionTask(mContext, packageName);
            task.setResponseCallback(callback);
            task.execute();
        }
    }

    private synchronized FetchState getState(String packageName) {
        return TextUtils.isEmpty(packageName) ? FetchState.NONE : mStateMap.containsKey(packageName) ? mStateMap.get(packageName) :
                FetchState.NONE;
    }

    /**
     * Reads the handler under the lock but sends outside it, so the send does not hold this
     * object's lock.
     */
    private void sendStateMessage(String packageName) {
        Handler h;
        synchronized (this) {
            h = mHandler;
        }
        if (h != null) {
            h.obtainMessage(1, packageName).sendToTarget();
        }
    }

    public synchronized void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * 请求包名对应插件的控制信息
     *
     * @param packageName
     */
    public void requestControl(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            // The check and the RUNNING write happen under one lock hold, so two concurrent calls
            // for the same package start only one fetch; the network work starts after the lock is
            // released.
            synchronized (this) {
                if (getState(packageName) == FetchState.RUNNING) {
                    return;
                }
                putState(packageName, FetchState.RUNNING);
            }
            fetchControl(packageName);
        }
    }

    private enum FetchState {
        NONE, RUNNING
    }
}
