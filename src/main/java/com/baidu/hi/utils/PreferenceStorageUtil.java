/*
 * Keeps small key/value maps as one JSON string per global preference key. Each getter parses the
 * whole stored string and reads one field; each setter parses it, changes one field and writes the
 * whole object back. Exceptions, such as a stored string that is not a JSON object, are logged and
 * swallowed, so getters return the default and setters store nothing. Tutorial settings are kept
 * apart from these maps, as JSON under the fixed name "tutorial".
 */
package com.baidu.hi.utils;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.tutorial.TutorialConfig;

/**
 * SharedPreference
 */
public class PreferenceStorageUtil {

    public static long getLongValue(String key, String index, long defaultvalue) {
        try {
            JSONObject jsonObject = readJsonPrefs(key);
            // The default comes back only when the field is absent or reading fails; a non-numeric
            // value throws inside the try and also yields the default.
            if (jsonObject.containsKey(index)) {
                return jsonObject.getLongValue(index);
            }
        } catch (Exception e) {
            LogUtil.d("PreferenceStorageUtil", "getLongValue", e);
        }
        return defaultvalue;

    }

    public static String getStringValue(String key, String index, String defaultvalue) {
        try {
            JSONObject jsonObject = readJsonPrefs( key );
            // A field that is present but holds a JSON null returns null, not the default.
            if (jsonObject.containsKey(index)) {
                return jsonObject.getString(index);
            }
        } catch (Exception e) {
            LogUtil.d("PreferenceStorageUtil", "getStringValue", e);
        }
        return defaultvalue;

    }

    public static void saveIntValue(String key, String index, int value) {
        try {
            // An empty key reads as a new empty object, and writeJsonPrefs skips it, so nothing is
            // stored.
            JSONObject jsonObject = readJsonPrefs(key);
            jsonObject.put(index, value);
            writeJsonPrefs(key, jsonObject);
        } catch (Exception e) {
            LogUtil.d("PreferenceStorageUtil", "saveIntValue", e);
        }

    }

    public static void saveLongValue( String key, String index, long value) {
        try {
            JSONObject jsonObject = readJsonPrefs(key);
            jsonObject.put(index, value);
            writeJsonPrefs(key, jsonObject);
        } catch (Exception e) {
            LogUtil.d("PreferenceStorageUtil", "saveLongValue", e);
        }
    }

    public static void saveStringValue( String key, String index, String value) {
        try {
            JSONObject jsonObject = readJsonPrefs( key );
            jsonObject.put(index, value);

            writeJsonPrefs( key, jsonObject);
        } catch (Exception e) {
            LogUtil.d("PreferenceStorageUtil", "saveStringValue", e);
        }
    }

    static void clearValue(String key, String index) {
        try {
            JSONObject jsonObject = readJsonPrefs(key);
            // Removing a field that is absent still rewrites the unchanged object.
            jsonObject.remove(index);
            writeJsonPrefs(key, jsonObject);
        } catch (Exception e) {
            LogUtil.d("PreferenceStorageUtil", "clearValue", e);
        }
    }


    private static JSONObject readJsonPrefs(String key) {
        JSONObject jsonObject;
        if (!TextUtils.isEmpty(key)) {
            // A missing or empty stored string starts a new empty object; malformed JSON makes
            // parseObject throw, and that exception reaches the caller's catch.
            String jsonPrefs = PreferenceUtil.getGlobalStringOrDefault(key, null);
            if (!TextUtils.isEmpty(jsonPrefs)) {
                jsonObject = JSON.parseObject(jsonPrefs);
            } else {
                jsonObject = new JSONObject();
            }
        } else {
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    private static void writeJsonPrefs(String key, JSONObject jsonObject) {
        if (null != jsonObject && !TextUtils.isEmpty(key)) {
            PreferenceUtil.putGlobalString(key, jsonObject.toString());
        }
    }

    //引导相关的存储
    /** 引导数据的存储
     */
    public static void saveTutorial(TutorialConfig config) {
        // The whole config is serialised with fastjson and stored through the tutorial store, not
        // through the global JSON maps above.
        String value = JSON.toJSONString(config);
        LogUtil.d("TutorialLogic", "save json:" + value);
        PreferenceUtil.putTutorialShareValue("tutorial", value);
    }

    /** 读取引导配置
     */
    public static TutorialConfig loadTutorial() {
        String value = PreferenceUtil.getTutorialShareValue("tutorial");
        return TutorialConfig.parse(value);
    }

}
