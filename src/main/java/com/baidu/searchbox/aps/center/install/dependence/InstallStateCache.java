/*
 * Caches per-package plugin install state codes, download progress and state listeners as a
 * process-wide singleton. Callers store a code with setState and then publish it with
 * notifyStateChanged or notifyDownloadUpdate; listeners reporting isHide are skipped for
 * background events. Every cached code goes to transientStates, only codes set with sticky false
 * go to stickyStates, and restoreState copies the transient code across. Codes 0 to 3 come from
 * computeState, which reads PluginCache versions, and are never cached, so getState falls back to
 * computing them.
 */
package com.baidu.searchbox.aps.center.install.dependence;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.searchbox.aps.base.db.PluginCache;
import com.baidu.searchbox.aps.center.install.api.PluginInstallManager;
import com.baidu.searchbox.aps.center.install.api.PluginStateChangeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstallStateCache {

    private Context appContext;
    private Map<String, List<PluginStateChangeListener>> stateListeners;
    private Map<String, PluginInstallManager.DownloadProgressData> downloadProgresses;
    private Map<String, Integer> stickyStates;
    private Map<String, Integer> transientStates;

    private static InstallStateCache instance;

    private InstallStateCache(Context context) {
        this.appContext = context.getApplicationContext();
        this.stateListeners = new HashMap<>();
        this.downloadProgresses = new HashMap<>();
        this.stickyStates = new HashMap<>();
        this.transientStates = new HashMap<>();
    }

    public static synchronized InstallStateCache getInstance(Context context) {

        if (instance == null) {
            instance = new InstallStateCache(context);
        }

        return instance;
    }

    /**
     * Returns a copy so the notify loops call listeners without holding the lock, and a listener
     * may add or remove itself during a notification.
     */
    public List<PluginStateChangeListener> getStateListeners(String packageName) {
        List<PluginStateChangeListener> listeners = new ArrayList<>();

        synchronized (this) {

            if (stateListeners.containsKey(packageName)) {

                List<PluginStateChangeListener> tmpListeners = stateListeners.get(packageName);

                for (PluginStateChangeListener listener : tmpListeners) {
                    listeners.add(listener);
                }
            }
        }

        return listeners;
    }

    /**
     * Empty names and null listeners are ignored; a listener already present by identity is not
     * added twice.
     */
    public synchronized void addListener(String packageName, PluginStateChangeListener listener) {
        if (TextUtils.isEmpty(packageName) || listener == null) {
            return;
        }

        List<PluginStateChangeListener> listeners;

        if (stateListeners.containsKey(packageName)) {
            listeners = stateListeners.get(packageName);
        } else {
            listeners = new ArrayList<>();
            stateListeners.put(packageName, listeners);
        }

        for (PluginStateChangeListener l : listeners) {
            if (l == listener) {
                return;
            }
        }

        listeners.add(listener);
    }

    /**
     * The package's list stays in the map even when it becomes empty.
     */
    public synchronized void removeListener(String packageName,
                                            PluginStateChangeListener listener) {
        if (TextUtils.isEmpty(packageName) || listener == null) {
            return;
        }

        if (stateListeners.containsKey(packageName)) {
            List<PluginStateChangeListener> listeners = stateListeners.get(packageName);
            listeners.remove(listener);
        }
    }

    /**
     * Reads stickyStates or transientStates; a package missing from the chosen map gets a freshly
     * computed code from 0 to 3.
     */
    public synchronized int getState(String packageName, boolean sticky) {
        Map<String, Integer> states = sticky ? stickyStates : transientStates;
        return states.containsKey(packageName) ? states.get(packageName)
                : computeState(packageName);
    }

    public int getStickyState(String packageName) {
        return getState(packageName, true);
    }

    /**
     * Example: setState(p, 12, false) writes 12 to both maps, setState(p, 12, true) writes only
     * transientStates, and setState(p, 2, any) removes p from both.
     */
    public synchronized void setState(String packageName, int stateCode, boolean sticky) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        switch (stateCode) {
            // final states as returned by computeState: nothing to cache
            case 0:
            case 1:
            case 2:
            case 3:
                stickyStates.remove(packageName);
                transientStates.remove(packageName);
                break;

            default:
                if (!sticky) {
                    stickyStates.put(packageName, stateCode);
                }

                transientStates.put(packageName, stateCode);
                break;
        }
    }

    /**
     * sourcePackage selects whose listeners are called, and targetPackage is the name passed to
     * them. With bg true, listeners reporting isHide are skipped.
     */
    public void notifyStateChanged(String sourcePackage, String targetPackage,
                                   int stateCode, boolean bg) {

        if (TextUtils.isEmpty(sourcePackage)) {
            return;
        }

        List<PluginStateChangeListener> listeners = getStateListeners(sourcePackage);

        for (PluginStateChangeListener listener : listeners) {

            if (listener.isHide() && bg) {
                continue;
            }

            listener.onStateChanged(targetPackage, stateCode);
        }
    }

    public void notifyDownloadUpdate(String sourcePackage, String targetPackage,
                                     PluginInstallManager.DownloadProgressData data, boolean bg) {
        if (TextUtils.isEmpty(sourcePackage)) {
            return;
        }

        List<PluginStateChangeListener> listeners = getStateListeners(sourcePackage);

        for (PluginStateChangeListener listener : listeners) {

            if (listener.isHide() && bg) {
                continue;
            }

            listener.onDownloadUpdate(targetPackage, data);
        }
    }

    /**
     * The data object is stored as given; readers get a copy through getDownloadProgress.
     */
    public synchronized void setDownloadProgress(String packageName,
                                                 PluginInstallManager.DownloadProgressData lastData) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        downloadProgresses.put(packageName, lastData);
    }

    /**
     * Returns null for an empty name, an unknown package or a stored null; otherwise a new object
     * built from the stored one.
     */
    public synchronized PluginInstallManager.DownloadProgressData getDownloadProgress(String packageName) {
        PluginInstallManager.DownloadProgressData retData = null;

        if (TextUtils.isEmpty(packageName)) {
            return retData;
        }

        if (downloadProgresses.containsKey(packageName)) {
            PluginInstallManager.DownloadProgressData data
                    = downloadProgresses.get(packageName);

            if (data != null) {
                retData = new PluginInstallManager.DownloadProgressData(data);
            }
        }

        return retData;
    }

    public synchronized void removeDownloadProgress(String packageName) {

        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        if (downloadProgresses.containsKey(packageName)) {
            downloadProgresses.remove(packageName);
        }
    }


    /**
     * A version of 0 or more counts as present. Example: installed version present with no update
     * or download version gives 2; both present gives 3; only an update or download gives 1;
     * neither gives 0.
     */
    public int computeState(String packageName) {
        int stateCode = 0;

        PluginCache pluginCache = PluginCache.getInstance(packageName);
        boolean hasInstalled = pluginCache.getInstallVersion(appContext) >= 0;
        boolean hasUpdate = pluginCache.getUpdateVersion(appContext) >= 0
                || pluginCache.getDownloadVersion(appContext) >= 0;
        if (hasInstalled && hasUpdate) {
            stateCode = 3;
        } else if (hasInstalled && !hasUpdate) {
            stateCode = 2;
        } else if (!hasInstalled && hasUpdate) {
            stateCode = 1;
        }

        return stateCode;
    }

    /**
     * Makes the sticky code match the transient one; with no transient code, the sticky entry is
     * removed as well.
     */
    public synchronized void restoreState(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        if (transientStates.containsKey(packageName)) {
            stickyStates.put(packageName, transientStates.get(packageName));
        } else {
            stickyStates.remove(packageName);
        }
    }

}    // end of class definition
