/*
 * Stores small groups of settings as one JSON object per preference name, kept as a string in the
 * global preference file through GlobalPreference's getString and putString. Each write loads the
 * whole object with getJsonObject, changes one key and saves the object back with saveJsonObject.
 * All public methods catch every exception and log it at debug level: reads then return the
 * default and writes leave the stored string unchanged. This also covers an uninitialized
 * GlobalPreference and corrupt stored JSON.
 */
package com.baidu.hi.push.util;

import android.text.TextUtils;

import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description ： 以json形式在单个preference键下存储配置的读写。
 */
public class PreferenceStorageUtil extends GlobalPreference {

    /**
     * 获取key对象中的int值
     * @param prefName preference名称，用于存储相关配置
     * @param key 键
     * @param defValue 默认int值
     * @return int值
     */
    public static int getIntValue(String prefName, String key, int defValue) {
        // A missing object or missing key returns defValue; a value that is not a number makes
        // getInt throw, which is caught and also yields defValue, while a numeric string such as
        // "5" is converted to 5.
        try {
            JSONObject jsonObject = getJsonObject(prefName);
            if (jsonObject.has(key)) {
                defValue = jsonObject.getInt(key);
            }
        } catch (Exception e) {
            LogUtil.d("PreferenceStorageUtil","getIntValue",e);
        }
        return defValue;
    }

    /**
     * 获取key对象中的String值
     * @param prefName preference名称，用于存储相关配置
     * @param key key字段
     * @param defValue 默认值
     * @return String值
     */
    public static String getStringValue(String prefName, String key, String defValue) {
        try {
            JSONObject jsonObject = getJsonObject(prefName);
            if (jsonObject.has(key)) {
                defValue = jsonObject.getString(key);
            }
        } catch (Exception e) {
            LogUtil.d("PreferenceStorageUtil","getStringValue",e);
        }
        return defValue;
    }

    /**
     * 保存key对应的val键值对
     * @param prefName preference名称
     * @param key key字段
     * @param val value值
     */
    public static void saveIntValue(String prefName, String key, int val) {
        try {
            JSONObject jsonObject = getJsonObject(prefName);
            // put replaces any value already stored under the key.
            jsonObject.put(key, val);
            saveJsonObject(prefName, jsonObject);
        } catch (Exception e) {
            LogUtil.d("PreferenceStorageUtil","saveIntValue",e);
        }
    }

    /**
     * 保存key对应的val键值对
     * @param prefName preference名称
     * @param key key字段
     * @param val value值
     */
    public static void saveStringValue(String prefName, String key, String val) {
        try {
            JSONObject jsonObject = getJsonObject(prefName);
            // With org.json, a null val removes the key instead of storing a value.
            jsonObject.put(key, val);
            saveJsonObject(prefName, jsonObject);
        } catch (Exception e) {
            LogUtil.d("PreferenceStorageUtil","saveStringValue",e);
        }
    }

    /**
     * 清除对应key字段
     * @param prefName preference名称
     * @param key key字段名称
     */
    public static void clearValue(String prefName, String key) {
        try {
            JSONObject jsonObject = getJsonObject(prefName);
            // Removing a key that is absent changes nothing, but the object is still written back.
            jsonObject.remove(key);
            saveJsonObject(prefName, jsonObject);
        } catch (Exception e) {
            LogUtil.d("PreferenceStorageUtil","clearValue",e);
        }
    }

    /**
     * 获取prefName对应的json对象
     */
    private static JSONObject getJsonObject(String prefName) throws JSONException {
        String content = null;
        JSONObject jsonObject;
        // An empty name skips storage and yields a fresh empty object, so reads give their default
        // and saveJsonObject then writes nothing.
        if (!TextUtils.isEmpty(prefName)) {
            // Reads through AppCrashStorage, which inherits GlobalPreference's static getString,
            // so it reaches the same shared file.
            content = AppCrashStorage.getString(prefName, null);
            if (!TextUtils.isEmpty(content)) {
                // Malformed content throws JSONException to the caller, where it is logged and
                // swallowed.
                jsonObject = new JSONObject(content);
            } else {
                jsonObject = new JSONObject();
            }
        } else {
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    /**
     * 按prefName保存最新的json对象
     */
    private static void saveJsonObject(String prefName, JSONObject val) {
        // Nothing is saved for a null object or an empty name.
        if (val != null && !TextUtils.isEmpty(prefName)) {
            AppCrashStorage.putString(prefName, val.toString());
        }
    }
}
