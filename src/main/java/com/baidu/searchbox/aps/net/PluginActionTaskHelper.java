/*
 * Static helpers that turn one plugin JSON object from the server into a PluginNetData.
 * parsePlugin reads each field with a default and cleans text fields through getValidString. It
 * derives the enabled flag from the version and the disable list through isEnable and
 * parseDisable. It then rejects entries whose minimum version exceeds their version, and entries
 * whose package was already accepted. Callers pass the list of plugins accepted so far and append
 * every non-null result to it, which is what makes the duplicate check work.
 */
package com.baidu.searchbox.aps.net;

import android.text.TextUtils;
import android.util.Log;

import com.baidu.searchbox.aps.base.Plugin;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginActionTaskHelper {

    private static final String TAG = "PluginActionTaskHelper";

    /**
     * 如果传入的字符串为null或者字符串内容为null，返回一个空的字符串
     * @param s 传入的字符串
     * @return  返回的字符串
     */
    public static String getValidString(String s) {
        String ret = s;
        // The literal text "null" in any case, for example "NULL", is treated like null or empty,
        // since String.valueOf of a null Object is "null". Any other string comes back unchanged.
        if (TextUtils.isEmpty(s) || TextUtils.equals(String.valueOf((Object) null), s.toLowerCase())) {
            ret = "";
        }
        return ret;
    }

    /**
     * A version is enabled unless the disable set holds -1, which disables every version, or holds
     * that exact version. For example, disable "[3,5]" gives false for version 5 and true for 4,
     * and an empty disable string gives true.
     */
    public static boolean isEnable(long version, String disable) {
        final Set<Long> disableVersions = parseDisable(disable);
        return !disableVersions.contains(Long.valueOf(-1l)) && !disableVersions.contains(Long.valueOf(version));
    }

    /**
     * 解析 disable 字符串,如果disable串为空，那么默认为放开。
     * @param disable   disable 字符串
     * @return  返回解析后的结果。
     */
    public static Set<Long> parseDisable(String disable) {
        // Expects a JSON array whose elements read as numeric strings, each converted with
        // Long.valueOf. Parsing stops at the first bad element but keeps what was added before it,
        // so "[3,x]" yields {3}, and a non-array string yields an empty set.
        Set<Long> disableVersions;
        if (TextUtils.isEmpty(disable)) {
            disableVersions = new HashSet<Long>();
        } else {

            disableVersions = new HashSet<Long>();
            try {
                final JSONArray disableArray = new JSONArray(disable);
                for (int i = 0; i < disableArray.length(); i++) {
                    disableVersions.add(Long.valueOf(disableArray.getString(i)));
                }
            } catch (JSONException e) {
                if (BaseConfiger.isDebug()) {
                    e.printStackTrace();
                }
            } catch (NumberFormatException e) {
                if (BaseConfiger.isDebug()) {
                    e.printStackTrace();
                }
            }
            // When -1 is present the set is cut down to {-1}, since that value alone already
            // disables every version.
            if (disableVersions.contains(Long.valueOf(-1l))) {
                disableVersions.clear();
                disableVersions.add(Long.valueOf(-1l));
            }
        }
        return disableVersions;
    }

    /**
     * 解析plugin json对应的plugin 对象
     * @param successPlugins 已经成功的plugin
     * @param jsonObj plugin对应的json对象
     * @return  解析后的plugin 对象,解析失败返回空
     */
    public static Plugin parsePlugin(List<Plugin> successPlugins, JSONObject jsonObj) {
        try {
            // A missing pkg key throws JSONException and an empty one returns at once; either way
            // the entry yields null.
            final String packageName = jsonObj.getString("pkg");
            if (TextUtils.isEmpty(packageName)) {
                // 对应key 没有pkg,表示是后台问题，直接跳过
                return null;
            }
            final PluginNetData plugin = new PluginNetData(packageName);
            plugin.name = getValidString(jsonObj.optString("name", ""));
            plugin.description = getValidString(jsonObj.optString("description", ""));
            // Flags are true only for the exact string "1". accessable, removable and visible
            // default to "1" when absent; realtime_upload and force default to "0".
            plugin.accessable = "1".equals(jsonObj.optString("accessable", "1"));
            plugin.iconUrl = getValidString(jsonObj.optString("icon_normal", ""));
            plugin.downloadUrl = getValidString(jsonObj.optString("download_url", ""));
            plugin.removable = "1".equals(jsonObj.optString("removable", "1"));
            // A non-numeric version, for example "1.2", throws NumberFormatException, and the
            // catch below drops the whole entry. The same holds for update_v, max_cache and min_v.
            plugin.version = Long.valueOf(jsonObj.optString("version", "0"));
            plugin.signature = getValidString(jsonObj.optString("signature", ""));
            String bhv = "";
            // behavior keeps the JSON text of the object; if the key is absent or its value is not
            // an object, behavior stays empty.
            final JSONObject bhvObj = jsonObj.optJSONObject("behavior");
            if (bhvObj != null) {
                bhv = bhvObj.toString();
            }
            plugin.behavior = bhv;
            plugin.visible = "1".equals(jsonObj.optString("visible", "1"));
            plugin.updateVersion = Long.valueOf(jsonObj.optString("update_v", "0"));
            plugin.installTip = getValidString(jsonObj.optString("install_tip", ""));
            plugin.fullApkMd5 = getValidString(jsonObj.optString("md5", ""));
            plugin.invokeMethods = getValidString(jsonObj.optString("invoke_methods", ""));
            plugin.dependence = getValidString(jsonObj.optString("dependence", ""));
            // max_cache falls back to 10 when missing, empty or "null".
            final String strMaxCache = getValidString(jsonObj.optString("max_cache", ""));
            if (!TextUtils.isEmpty(strMaxCache)) {
                plugin.maxCache = Integer.valueOf(strMaxCache).intValue();
            } else {
                plugin.maxCache = 10;
            }
            plugin.patchUrl = getValidString(jsonObj.optString("patch_url", ""));
            plugin.patchMd5 = getValidString(jsonObj.optString("patch_md5", ""));
            plugin.apkSize = getValidString(jsonObj.optString("apk_size", ""));
            plugin.realtimeUpload = "1".equals(jsonObj.optString("realtime_upload", "0"));
            plugin.minVersion = Long.valueOf(jsonObj.optString("min_v", "0"));
            plugin.disable = getValidString(jsonObj.optString("disable", ""));
            // enable can only be computed here, after both version and disable have been read.
            plugin.enable = isEnable(plugin.version, plugin.disable);
            plugin.broken = false;
            plugin.force = "1".equals(jsonObj.optString("force", "0"));
            plugin.needRemove = false;
            plugin.cmdList = getValidString(jsonObj.optString("cmd_list", ""));

            //解析完成后对数据进行判断
            //需要解析时候判断 版本过滤：后台描述此版本无效，解析时丢弃
            if (plugin.minVersion > plugin.version) {
                return null;
            }

            //需要判断已成功解析的插件，不再重复添加
            final int size = successPlugins.size();
            for (int i = 0; i < size; i++) {
                final Plugin p = successPlugins.get(i);
                if (p != null && TextUtils.equals(packageName, p.getPackageName())) {
                    return null;
                }
            }

            if (BaseConfiger.isDebug()) {
                Log.d(TAG, "parsePlugin: " + plugin.toString());
            }
            return plugin;
        } catch (JSONException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        } catch (NumberFormatException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        }
        // Reached only when a JSON or number-format error occurred; the entry is skipped.
        return null;
    }
}
