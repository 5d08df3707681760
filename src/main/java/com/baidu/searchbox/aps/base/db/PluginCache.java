package com.baidu.searchbox.aps.base.db;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.searchbox.aps.base.Plugin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory copy of one plugin's stored records, by type (1 installed, 2 downloaded, 3 update).
 * PluginControl mirrors every write of the table here; the first read loads the package's rows
 * from the table. A version of -1 means there is no record of that type.
 */
public class PluginCache {

    public static final int TYPE_INSTALL = 1;
    public static final int TYPE_DOWNLOAD = 2;
    public static final int TYPE_UPDATE = 3;

    private static final Map<String, PluginCache> CACHES = new HashMap<>();

    private final String packageName;
    private final Map<Integer, Plugin> records = new HashMap<>();
    private boolean loaded;

    private PluginCache(String packageName) {
        this.packageName = packageName;
    }

    public static PluginCache getInstance(String packageName) {
        synchronized (CACHES) {
            PluginCache cache = CACHES.get(packageName);
            if (cache == null) {
                cache = new PluginCache(packageName);
                CACHES.put(packageName, cache);
            }
            return cache;
        }
    }

    private synchronized Plugin get(Context context, int type) {
        if (!loaded && context != null) {
            for (Plugin plugin : PluginControl.getInstance(context).queryPlugin(packageName)) {
                if (!records.containsKey(plugin.type)) {
                    records.put(plugin.type, plugin);
                }
            }
            loaded = true;
        }
        return records.get(type);
    }

    /** Stores (or replaces) the record of the plugin's type. */
    public synchronized void update(Plugin plugin) {
        records.put(plugin.type, plugin);
    }

    /** Moves the record of one type to another, as PluginControl.updatePluginType does in the table. */
    public synchronized void update(int oldType, int newType) {
        Plugin plugin = records.remove(oldType);
        if (plugin != null) {
            plugin.type = newType;
            records.put(newType, plugin);
        }
    }

    /** Takes the fields that PluginControl.updatePluginCommonValue writes into every record of the package. */
    public synchronized void updateCommonValue(Plugin source) {
        for (Plugin plugin : records.values()) {
            if (source.name != null) {
                plugin.name = source.name;
            }
            if (source.description != null) {
                plugin.description = source.description;
            }
            if (source.iconUrl != null) {
                plugin.iconUrl = source.iconUrl;
            }
            if (source.installTip != null) {
                plugin.installTip = source.installTip;
            }
            if (source.maxCache > 0) {
                plugin.maxCache = source.maxCache;
            }
            if (source.behavior != null) {
                plugin.behavior = source.behavior;
            }
            if (source.invokeMethods != null) {
                plugin.invokeMethods = source.invokeMethods;
            }
            plugin.accessable = source.accessable;
            plugin.visible = source.visible;
            plugin.removable = source.removable;
            plugin.realtimeUpload = source.realtimeUpload;
        }
    }

    /** Forgets every record of the package. */
    public synchronized void delete() {
        records.clear();
    }

    public synchronized void delete(int type) {
        records.remove(type);
    }

    private long version(Context context, int type) {
        Plugin plugin = get(context, type);
        return plugin == null ? -1 : plugin.version;
    }

    public long getInstallVersion(Context context) {
        return version(context, TYPE_INSTALL);
    }

    public long getDownloadVersion(Context context) {
        return version(context, TYPE_DOWNLOAD);
    }

    public long getUpdateVersion(Context context) {
        return version(context, TYPE_UPDATE);
    }

    /** The installed version as the table holds it now (not the copy here), -1 when none. */
    public long getDBInstallVersion(Context context) {
        List<Plugin> rows = PluginControl.getInstance(context).queryPlugin(packageName);
        for (Plugin plugin : rows) {
            if (plugin.type == TYPE_INSTALL) {
                return plugin.version;
            }
        }
        return -1;
    }

    public boolean isInstallBroken(Context context) {
        Plugin plugin = get(context, TYPE_INSTALL);
        return plugin != null && plugin.broken;
    }

    /**
     * Whether the installed plugin declares methodName among its invokeMethods (a JSON array of
     * method names, as the server and the preset list give it).
     */
    public boolean isInstallInvokeMethod(Context context, String methodName) {
        if (TextUtils.isEmpty(methodName)) {
            return false;
        }
        Plugin plugin = get(context, TYPE_INSTALL);
        if (plugin == null || TextUtils.isEmpty(plugin.invokeMethods)) {
            return false;
        }
        try {
            JSONArray array = new JSONArray(plugin.invokeMethods);
            for (int i = 0; i < array.length(); i++) {
                if (methodName.equals(array.optString(i))) {
                    return true;
                }
            }
        } catch (org.json.JSONException e) {
            // not a list: no declared methods
        }
        return false;
    }

    /** The plugin's name from any of its records, null when there is none. */
    public String getName(Context context) {
        for (int type = TYPE_INSTALL; type <= TYPE_UPDATE; type++) {
            Plugin plugin = get(context, type);
            if (plugin != null && !TextUtils.isEmpty(plugin.name)) {
                return plugin.name;
            }
        }
        return null;
    }

    /** The record a new install would take: the downloaded one, else the offered update. */
    private Plugin pending(Context context) {
        Plugin plugin = get(context, TYPE_DOWNLOAD);
        return plugin != null ? plugin : get(context, TYPE_UPDATE);
    }

    /**
     * Whether the plugin may be installed without the user asking: its behavior (a JSON object)
     * says "silent": 1 (or true) on the record that would be installed.
     */
    public boolean isSilentEnable(Context context) {
        Plugin plugin = pending(context);
        if (plugin == null || TextUtils.isEmpty(plugin.behavior)) {
            return false;
        }
        try {
            String silent = new JSONObject(plugin.behavior).optString("silent", "0");
            return "1".equals(silent) || "true".equals(silent);
        } catch (org.json.JSONException e) {
            return false;
        }
    }

    /** The tip shown before installing, from the record that would be installed, else the installed one. */
    public String getInstallTip(Context context) {
        Plugin plugin = pending(context);
        if (plugin == null || TextUtils.isEmpty(plugin.installTip)) {
            plugin = get(context, TYPE_INSTALL);
        }
        return plugin == null ? null : plugin.installTip;
    }

    /** The plugins that the record to be installed needs (empty when none). */
    public List<DependenceInfo> getDependence(Context context) {
        Plugin plugin = pending(context);
        return parseDependence(plugin == null ? null : plugin.dependence);
    }

    /** The plugins that the record of this version needs (empty when none). */
    public List<DependenceInfo> getDependence(Context context, long version) {
        for (int type = TYPE_INSTALL; type <= TYPE_UPDATE; type++) {
            Plugin plugin = get(context, type);
            if (plugin != null && plugin.version == version) {
                return parseDependence(plugin.dependence);
            }
        }
        return new ArrayList<DependenceInfo>();
    }

    /**
     * The dependence field: a JSON array of objects with the keys packageName, name,
     * requiredVersion and tip.
     */
    static List<DependenceInfo> parseDependence(String dependence) {
        List<DependenceInfo> list = new ArrayList<DependenceInfo>();
        if (TextUtils.isEmpty(dependence)) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(dependence);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj == null || TextUtils.isEmpty(obj.optString("packageName"))) {
                    continue;
                }
                DependenceInfo info = new DependenceInfo();
                info.packageName = obj.optString("packageName");
                info.name = obj.optString("name", null);
                info.requiredVersion = obj.optLong("requiredVersion", -1);
                info.tip = obj.optString("tip", null);
                list.add(info);
            }
        } catch (org.json.JSONException e) {
            // not a list: no dependences
        }
        return list;
    }

    /** A plugin that this one needs, in the version it needs, with the tip shown about it. */
    public static class DependenceInfo {
        public String packageName;
        public String name;
        public long requiredVersion;
        public String tip;
    }
}
