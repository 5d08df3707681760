package com.baidu.searchbox.aps.center.db.manager;

import android.content.Context;
import android.util.Log;

import com.baidu.searchbox.aps.base.Plugin;
import com.baidu.searchbox.aps.base.db.PluginCache;
import com.baidu.searchbox.aps.base.db.PluginControl;
import com.baidu.searchbox.aps.base.manager.PluginGroupManager;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;

import java.util.Set;

/**
 * Writes what the server, the presets and installs say about plugins into the plugin records.
 * A package has up to three records: installed (type 1), downloaded and being installed (type 2)
 * and offered as an update (type 3).
 */
public class PluginDBManager {

    private static final String TAG = "PluginDBManager";

    private static PluginDBManager sInstance;

    private final Context mAppContext;

    private PluginDBManager(Context context) {
        mAppContext = context.getApplicationContext();
    }

    public static synchronized PluginDBManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PluginDBManager(context);
        }
        return sInstance;
    }

    private PluginControl control() {
        return PluginControl.getInstance(mAppContext);
    }

    /** Stores the plugin as the record of the given type, replacing the one there. */
    private void store(Plugin plugin, int type) {
        Plugin record = new Plugin(plugin);
        record.type = type;
        if (!control().updatePlugin(record, true)) {
            control().addPlugin(record, true);
        }
        PluginCache.getInstance(record.getPackageName()).update(record);
    }

    private void remove(String packageName, int type) {
        control().deletePluginByPackageNameAndType(packageName, type, true);
        PluginCache.getInstance(packageName).delete(type);
    }

    /**
     * The server's entry of a plugin: its shared fields go into every record; a version newer
     * than the installed one becomes the update record, otherwise the update record is dropped.
     */
    public synchronized void handleNet(Plugin netPlugin) {
        if (netPlugin == null) {
            return;
        }
        String packageName = netPlugin.getPackageName();
        if (BaseConfiger.isDebug()) {
            Log.d(TAG, "handleNet: packageName=" + packageName + ", version=" + netPlugin.version);
        }
        control().updatePluginCommonValue(netPlugin, true);
        PluginCache.getInstance(packageName).updateCommonValue(netPlugin);
        PluginGroupManager.PluginGroup group = PluginGroupManager.getPluginGroup(mAppContext, packageName);
        if (group.installPlugin != null && group.installPlugin.version >= netPlugin.version) {
            if (group.updatePlugin != null) {
                remove(packageName, PluginCache.TYPE_UPDATE);
            }
        } else {
            store(netPlugin, PluginCache.TYPE_UPDATE);
        }
    }

    /**
     * The server's control data: a record is enabled unless its version (or -1, all versions) is
     * in the disable set or lies below the minimum version; an installed record below the forced
     * version is disabled too.
     */
    public synchronized void handleControl(String packageName, Set<Long> disableSet, long minVersion,
                                           long forceVersion) {
        PluginGroupManager.PluginGroup group = PluginGroupManager.getPluginGroup(mAppContext, packageName);
        Plugin[] records = {group.installPlugin, group.downloadPlugin, group.updatePlugin};
        for (Plugin record : records) {
            if (record == null) {
                continue;
            }
            boolean enable = !disableSet.contains(-1L) && !disableSet.contains(record.version)
                    && record.version >= minVersion;
            if (record.type == PluginCache.TYPE_INSTALL && forceVersion > 0 && record.version < forceVersion) {
                enable = false;
            }
            if (record.enable != enable) {
                record.enable = enable;
                control().updatePlugin(record, true);
            }
        }
    }

    /**
     * A preset plugin: the installed record when its built-in APK was installed, else the record
     * offered for download (unless an installed one of this version or newer is there already).
     */
    public synchronized void handlePreset(boolean installed, Plugin plugin) {
        if (plugin == null) {
            return;
        }
        String packageName = plugin.getPackageName();
        if (installed) {
            store(plugin, PluginCache.TYPE_INSTALL);
            PluginGroupManager.PluginGroup group = PluginGroupManager.getPluginGroup(mAppContext, packageName);
            if (group.updatePlugin != null && group.updatePlugin.version <= plugin.version) {
                remove(packageName, PluginCache.TYPE_UPDATE);
            }
        } else {
            PluginGroupManager.PluginGroup group = PluginGroupManager.getPluginGroup(mAppContext, packageName);
            if (group.installPlugin == null || group.installPlugin.version < plugin.version) {
                if (group.updatePlugin == null || group.updatePlugin.version <= plugin.version) {
                    store(plugin, PluginCache.TYPE_UPDATE);
                }
            }
        }
    }

    /** The presets' minimum version: records below it are disabled. */
    public synchronized void handlePresetMinVersion(String packageName, int minVersion) {
        PluginGroupManager.PluginGroup group = PluginGroupManager.getPluginGroup(mAppContext, packageName);
        Plugin[] records = {group.installPlugin, group.downloadPlugin, group.updatePlugin};
        for (Plugin record : records) {
            if (record != null && record.enable && record.version < minVersion) {
                record.enable = false;
                control().updatePlugin(record, true);
            }
        }
    }

    /** An install starts: the offered update becomes the downloading record. */
    public synchronized void handleInstallStart(String packageName) {
        PluginGroupManager.PluginGroup group = PluginGroupManager.getPluginGroup(mAppContext, packageName);
        if (group.updatePlugin != null) {
            if (group.downloadPlugin != null) {
                remove(packageName, PluginCache.TYPE_DOWNLOAD);
            }
            control().updatePluginType(packageName, PluginCache.TYPE_DOWNLOAD, PluginCache.TYPE_UPDATE, true);
        }
    }

    /** An install stopped before its end: the downloading record is offered as the update again. */
    public synchronized void handleReset(String packageName) {
        PluginGroupManager.PluginGroup group = PluginGroupManager.getPluginGroup(mAppContext, packageName);
        if (group.downloadPlugin != null) {
            if (group.updatePlugin != null) {
                remove(packageName, PluginCache.TYPE_DOWNLOAD);
            } else {
                control().updatePluginType(packageName, PluginCache.TYPE_UPDATE, PluginCache.TYPE_DOWNLOAD, true);
            }
        }
    }

    /** An install ended: the downloaded record becomes the installed one. */
    public synchronized void handleInstalled(String packageName) {
        PluginGroupManager.PluginGroup group = PluginGroupManager.getPluginGroup(mAppContext, packageName);
        if (group.downloadPlugin != null) {
            if (group.installPlugin != null) {
                remove(packageName, PluginCache.TYPE_INSTALL);
            }
            control().updatePluginType(packageName, PluginCache.TYPE_INSTALL, PluginCache.TYPE_DOWNLOAD, true);
        } else if (group.installPlugin != null && (group.installPlugin.broken || group.installPlugin.needRemove)) {
            group.installPlugin.broken = false;
            group.installPlugin.needRemove = false;
            control().updatePlugin(group.installPlugin, true);
        }
    }

    /**
     * An uninstall: with the package deleted the installed record goes (offered again for
     * download when there is no update record); otherwise it is only marked for removal.
     */
    public synchronized void handleUninstalled(String packageName, boolean byDeletePackage) {
        PluginGroupManager.PluginGroup group = PluginGroupManager.getPluginGroup(mAppContext, packageName);
        if (group.installPlugin == null) {
            return;
        }
        if (byDeletePackage) {
            if (group.updatePlugin == null) {
                control().updatePluginType(packageName, PluginCache.TYPE_UPDATE, PluginCache.TYPE_INSTALL, true);
            } else {
                remove(packageName, PluginCache.TYPE_INSTALL);
            }
        } else {
            group.installPlugin.needRemove = true;
            control().updatePlugin(group.installPlugin, true);
        }
    }
}
