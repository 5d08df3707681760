/*
 * Reads preset plugin descriptions from JSON files in the app's assets under preset/plugin and
 * turns them into PresetPlugin objects keyed by package name. getPresetPlugins scans the file
 * names, keeps the default files plus the single versioned file that best fits the device's SDK
 * level, orders them versioned-first, and then parses each file in turn. One presetMinVersions map
 * is shared across all files of a call, so a package's minimum version can only rise from file to
 * file and is reported to PluginDBManager. Accepted entries are also passed to the host preset
 * callback before being returned.
 */
package com.baidu.searchbox.aps.center.init.manager;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.aps.base.utils.CommonUtils;
import com.baidu.searchbox.aps.center.callback.CenterCallbackController;
import com.baidu.searchbox.aps.center.db.manager.PluginDBManager;
import com.baidu.searchbox.aps.center.init.manager.preset.PresetPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresetInformationManager {
    private static final String TAG = "InitPresetInformationM";
    private static final String PRESET_FILE_BASE_DIR = "preset/plugin";
    private static final String PRESET_FILE_NAME_PREFIX = "plugin_information";
    private static final String PRESET_FILE_NAME_SUFFIX = ".json";

    private Context context;

    private static volatile PresetInformationManager instance;

    /**
     * Double-checked locking over the volatile field; the context argument is used only by the
     * call that creates the instance and is ignored afterwards.
     */
    public static PresetInformationManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PresetInformationManager.class) {
                if (instance == null) {
                    instance = new PresetInformationManager(context);
                }
            }
        }
        return instance;
    }

    private PresetInformationManager(Context context) {
        // Keeps the application context so the singleton does not hold on to a shorter-lived
        // context passed by the caller.
        this.context = context.getApplicationContext();
    }

    /**
     * Parses a preset file name; a name without tags is the default file,
     * otherwise at least one "v"-prefixed version tag is required.
     */
    private PresetFileInfo parseFileName(String name) {
        // A name exactly as long as prefix plus suffix is "plugin_information.json" itself;
        // callers have already checked the prefix and suffix.
        if (name.length() == (PRESET_FILE_NAME_PREFIX.length() + PRESET_FILE_NAME_SUFFIX.length())) {
            return new PresetFileInfo(name, true);
        }
        // Example: "plugin_information-v21-v23.json" gives "-v21-v23", which splits into "", "v21"
        // and "v23"; the empty piece is rejected by checkVersionTag and the file ends with version
        // 23.
        String[] info = name.substring(PRESET_FILE_NAME_PREFIX.length(),
                name.length() - PRESET_FILE_NAME_SUFFIX.length()).split("-");
        if (info == null) {
            return null;
        }
        PresetFileInfo result = new PresetFileInfo(name, false);
        boolean hasTag = false;
        for (String tag : info) {
            // Every tag is checked, not just the first, so the file keeps the largest version
            // among its tags.
            if (checkVersionTag(result, tag)) {
                hasTag = true;
            }
        }
        if (hasTag) {
            return result;
        } else {
            return null;
        }
    }

    private PresetPlugin parsePresetPlugin(JSONObject pi, Map<String, Integer> presetMinVersions) {
        if (pi == null) {
            return null;
        }

        String packageName = parsePackageName(pi);
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }

        int dataType = getDataType(pi);

        // minVersion must be a decimal integer string, defaulting to "0".
        int minVersion = Integer.valueOf(pi.optString("minVersion", "0"));
        // The stored minimum only rises: if an earlier file gave 5 and this entry gives 3, 5 is
        // used; if this entry gives 7, 7 is used and stored for later entries.
        if (presetMinVersions.containsKey(packageName)) {
            int presetMinVersion = presetMinVersions.get(packageName);
            if (minVersion <= presetMinVersion) {
                minVersion = presetMinVersion;
            }
        }
        presetMinVersions.put(packageName, minVersion);
        if (BaseConfiger.isDebug()) {
            Log.d(TAG, "parsePresetPlugin: packageName ： " + packageName);
        }

        PluginDBManager manager = PluginDBManager.getInstance(this.context);
        // The database is told about the minimum even for entries that are dropped below, so
        // dataType 2 entries serve only to carry a minimum version.
        manager.handlePresetMinVersion(packageName, minVersion);
        if (dataType == 2) {
            return null;
        }

        String name = pi.optString("name", "");
        String description = pi.optString("description", "");
        boolean removable = pi.optBoolean("removable", true);
        boolean visible = pi.optBoolean("visible", true);
        // updateVersion is not read from the JSON and is always 0 here.
        long updateVersion = 0L;
        String version = pi.optString("version", "0");
        String installTip = pi.optString("installTip", "");
        String signature = pi.optString("signature", "");
        String behavior = pi.optString("behavior", "");
        boolean accessable = pi.optBoolean("accessable", true);
        String md5 = pi.optString("md5", "");
        String invokeMethods = pi.optString("invokeMethods", "");
        String dependence = pi.optString("dependence", "");
        String apkSize = pi.optString("apkSize", "");
        boolean realtimeUpload = pi.optBoolean("realtimeUpload", true);
        String cmdList = pi.optString("cmdList", "");
        JSONArray cInfos = pi.optJSONArray("cInfos");
        PresetPlugin result = new PresetPlugin(packageName);
        result.name = name;
        result.description = description;
        result.updateVersion = updateVersion;
        result.removable = removable;
        result.visible = visible;
        result.version = CommonUtils.toLong(version);
        result.signature = signature;
        result.behavior = behavior;
        result.installTip = installTip;
        result.invokeMethods = invokeMethods;
        result.accessable = accessable;
        result.fullApkMd5 = md5;
        result.dependence = dependence;
        result.apkSize = apkSize;
        result.realtimeUpload = realtimeUpload;
        result.broken = false;
        result.needRemove = false;
        result.cmdList = cmdList;
        result.cpuMatchRules = parseCInfos(cInfos);

        // Entries whose own version is below the effective minimum (including one raised by an
        // earlier file) are dropped, e.g. version "3" with minimum 5 returns null.
        if (result.version < minVersion) {
            return null;
        }
        CenterCallbackController controller =
                CenterCallbackController.getInstance(this.context);
        // Only accepted entries reach the host callback, which gets the raw JSON object.
        controller.getPresetCallback().handleParsePresetInHost(packageName, pi);
        return result;
    }

    /**
     * Returns null when "packageName" is missing or not convertible to a string, which makes the
     * caller skip the entry.
     */
    private static String parsePackageName(JSONObject pi) {
        try {
            return pi.getString("packageName");
        } catch (JSONException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private List<PresetFileInfo> sortFileInfos(List<PresetFileInfo> fileInfos) {
        if (fileInfos == null || fileInfos.size() == 0) {
            return null;
        }
        // Default files sort after versioned ones and versioned files sort by descending version,
        // so getPresetPlugins reads the versioned file first and the default files last.
        Collections.sort(fileInfos, new Comparator<PresetFileInfo>() {
            @Override
            public int compare(PresetFileInfo o1, PresetFileInfo o2) {
                if (o1.isDefault()) {
                    return 1;
                }
                if (o2.isDefault()) {
                    return -1;
                }
                if (o1.version < o2.version) {
                    return 1;
                }
                if (o1.version > o2.version) {
                    return -1;
                }
                return 0;
            }
        });
        return fileInfos;
    }

    /**
     * Returns null when the array is absent, so a plugin without cInfos has null rules rather than
     * an empty list.
     */
    private List<PresetPlugin.CpuMatchRule> parseCInfos(JSONArray cInfos) {
        if (cInfos == null) {
            return null;
        }
        List<PresetPlugin.CpuMatchRule> result = new ArrayList<>();
        try {
            for (int p = 0; p < cInfos.length(); p++) {
                JSONObject cInfo = cInfos.getJSONObject(p);
                PresetPlugin.CpuMatchRule rule = new PresetPlugin.CpuMatchRule();
                // "model" is required; a missing model or a non-object element throws, ending the
                // loop, and the rules parsed before it are still returned.
                rule.model = cInfo.getString("model");
                // "feature" is optional and becomes an empty string when absent.
                rule.feature = cInfo.optString("feature");
                result.add(rule);
            }
        } catch (JSONException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private Map<String, PresetPlugin> loadPreset(PresetFileInfo info, Map<String, Integer> presetMinVersions) {
        if (BaseConfiger.isDebug()) {
            Log.d(TAG, "loadPreset: info=" + info.toString());
        }
        BufferedReader br = null;
        try {
            // Opened through the asset manager, so fileName is relative to preset/plugin inside
            // the APK's assets.
            InputStream is = this.context.getAssets().open(PRESET_FILE_BASE_DIR + "/" + info.getFileName());
            StringBuilder sb = new StringBuilder();
            br = new BufferedReader(new InputStreamReader(is, Xml.Encoding.UTF_8.toString()), 8192);
            String next = null;
            while ((next = br.readLine()) != null) {
                // Lines are joined without separators, which is harmless for JSON since newlines
                // only act as whitespace.
                sb.append(next);
            }
            JSONArray array = new JSONArray(sb.toString());
            return parsePresetList(array, presetMinVersions);
        } catch (OutOfMemoryError e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        } finally {
            CommonUtils.closeSafely(br);
        }
        return null;
    }

    private Map<String, PresetPlugin> parsePresetList(JSONArray array, Map<String, Integer> presetMinVersions) {
        if (array == null) {
            return null;
        }
        if (BaseConfiger.isDebug()) {
            Log.d(TAG, "parsePresetList: " + array.toString());
        }
        // LinkedHashMap keeps the order in which entries appear in the file.
        Map<String, PresetPlugin> result = new LinkedHashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject pi = null;
            try {
                // An element that is not a JSON object is skipped and the loop continues.
                pi = array.getJSONObject(i);
            } catch (JSONException e) {
                if (BaseConfiger.isDebug()) {
                    e.printStackTrace();
                }
            }
            if (pi != null) {
                PresetPlugin presetPlugin = parsePresetPlugin(pi, presetMinVersions);
                // Within one file the first valid entry for a package wins, though a later
                // duplicate still passes through parsePresetPlugin and can raise the shared
                // minimum.
                if (presetPlugin != null && !result.containsKey(presetPlugin.getPackageName())) {
                    result.put(presetPlugin.getPackageName(), presetPlugin);
                }
            }
        }
        return result;
    }

    private boolean checkVersionTag(PresetFileInfo result, String tag) {
        // Only tags beginning with a lowercase "v" count as version tags.
        if (TextUtils.isEmpty(tag) || !tag.startsWith("v")) {
            return false;
        }
        return parseVersion(result, tag);
    }

    private static int getDataType(JSONObject pi) {
        // Entries without a dataType are treated as type 1.
        return pi.optInt("dataType", 1);
    }

    private List<PresetFileInfo> getPresetFileInfos() {
        // Either step can return null, and sortFileInfos passes null through, so the result is
        // null when no usable file exists.
        return sortFileInfos(
                selectLatestFiles(scanPresetFiles()));
    }

    /**
     * Keeps the default files and, of the versioned files, only the one with the
     * highest version not above the device's SDK level.
     */
    private List<PresetFileInfo> selectLatestFiles(List<PresetFileInfo> fileInfos) {
        // Mutates and returns the list it is given.
        if (fileInfos == null || fileInfos.size() == 0) {
            return null;
        }
        PresetFileInfo needReserve = null;
        int i = 0;
        int version = Build.VERSION.SDK_INT;
        while (fileInfos.size() > i) {
            PresetFileInfo info = fileInfos.get(i);
            // Null entries are removed without advancing i, since the next element shifts into
            // position i.
            if (info == null) {
                fileInfos.remove(i);
                continue;
            }
            // Default files stay in place and are kept.
            if (info.isDefault()) {
                ++i;
                continue;
            }
            // Example: with SDK level 28 and files v21, v26 and v29, v29 is skipped, v26 replaces
            // v21, and only v26 is appended; on equal versions the first one seen is kept.
            if (version >= info.version) {
                if (needReserve == null || needReserve.version < info.version) {
                    needReserve = info;
                }
            }
            // Every versioned file leaves the list here; the chosen one is added back at the end.
            fileInfos.remove(i);
        }
        if (needReserve != null) {
            fileInfos.add(needReserve);
        }
        // Null when there are no default files and no versioned file fits the SDK level.
        if (fileInfos.size() == 0) {
            return null;
        }
        return fileInfos;
    }

    private boolean parseVersion(PresetFileInfo result, String tag) {
        // The tag is already known to start with "v"; a tag of just "v" gives an empty string,
        // which fails to parse and is rejected.
        String strVersion = tag.substring(1);
        try {
            int version = Integer.valueOf(strVersion);
            // Returns true only when the version rises, so a later, smaller tag such as "v21"
            // after "v23" returns false but leaves 23 in place.
            if (version > result.version) {
                result.version = version;
                return true;
            }
        } catch (NumberFormatException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private List<PresetFileInfo> scanPresetFiles() {
        String[] names = null;
        try {
            // Names come back without the directory prefix; a listing failure yields null and no
            // presets.
            names = this.context.getAssets().list(PRESET_FILE_BASE_DIR);
        } catch (IOException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        }
        if (names == null) {
            return null;
        }
        List<PresetFileInfo> list = new ArrayList<>();
        for (String name : names) {
            if (BaseConfiger.isDebug()) {
                Log.d(TAG, "checkPresetInfoList: name=" + name);
            }
            // Only names starting with plugin_information and ending in .json are considered;
            // names whose tags hold no valid version are dropped by parseFileName.
            if (!TextUtils.isEmpty(name) && name.startsWith(PRESET_FILE_NAME_PREFIX) && name.endsWith(PRESET_FILE_NAME_SUFFIX)) {
                PresetFileInfo info = parseFileName(name);
                if (info != null) {
                    list.add(info);
                }
            }
        }
        return list;
    }

    public Map<String, PresetPlugin> getPresetPlugins() {
        List<PresetFileInfo> infos = getPresetFileInfos();
        if (infos == null || infos.size() == 0) {
            return null;
        }
        // Files are merged in sorted order with putAll, so a package present in several files ends
        // up with the entry from the last file that accepted it, normally a default file.
        Map<String, PresetPlugin> result = new LinkedHashMap<>();
        // Fresh per call, so minimum versions accumulate across the files of this call only.
        Map<String, Integer> presetMinVersions = new HashMap<>();
        for (PresetFileInfo info : infos) {
            Map<String, PresetPlugin> presetPlugins = loadPreset(info, presetMinVersions);
            if (presetPlugins != null) {
                result.putAll(presetPlugins);
            }
        }
        return result;
    }

    public static class PresetFileInfo {
        private String fileName;
        private boolean isDefault;
        /**
         * Stays 0 for default files; for versioned files it holds the largest version tag found in
         * the name.
         */
        public int version = 0;

        public PresetFileInfo(String fileName, boolean isDefault) {
            this.fileName = fileName;
            this.isDefault = isDefault;
        }

        public String getFileName() {
            return fileName;
        }

        public boolean isDefault() {
            return isDefault;
        }

        @Override
        public String toString() {
            // Used for debug logging in loadPreset; a JSON error while building it gives a
            // partially filled object rather than an exception.
            JSONObject result = new JSONObject();
            try {
                result.put("file_name", fileName);
                result.put("is_default", isDefault);
                result.put("version", version);
            } catch (JSONException e) {
                if (BaseConfiger.isDebug()) {
                    e.printStackTrace();
                }
            }
            return result.toString();
        }
    }


}
