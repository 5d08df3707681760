/*
 * Records in memory, as a process-wide singleton, which plugin package names have been opened, and
 * every method on it is synchronized on the instance. getOpenList merges the packages that
 * ProxyEnvironment reports as loaded with the names passed to recordOpen. Null or empty names are
 * neither recorded nor reported as open.
 */
package com.baidu.searchbox.aps.center.invoke.manager;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.megapp.ProxyEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PluginInvokeManager {
    private static PluginInvokeManager sInstance;

    private Context context;
    /**
     * Holds names from recordOpen for the life of the process. The code never removes a name.
     */
    private Set<String> openSet;

    private PluginInvokeManager(Context context) {
        this.context = context.getApplicationContext();
        openSet = new HashSet<String>();
    }

    public synchronized static PluginInvokeManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PluginInvokeManager(context);
        }
        return sInstance;
    }

    public synchronized List<String> getOpenList() {
        List<String> openList = new ArrayList<String>();
        List<String> proxyList = ProxyEnvironment.getLoadedPackageNames();
        // Proxy-loaded names come first and recorded names follow. No duplicates are removed, so a
        // package that is in both lists appears twice.
        List<String> indepList = new ArrayList<String>(openSet);
        openList.addAll(proxyList);
        openList.addAll(indepList);
        return openList;
    }

    public synchronized boolean hasOpen(String packageName) {
        return TextUtils.isEmpty(packageName) ? false : openSet.contains(packageName);
    }

    public synchronized void recordOpen(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            openSet.add(packageName);
        }
    }
}
