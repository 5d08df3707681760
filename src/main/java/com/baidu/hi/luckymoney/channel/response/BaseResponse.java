/*
 * Holds the status fields shared by the response classes here, along with lenient JSON readers.
 * Each subclass parses its body in its constructor: it writes code and errorMsg from the status
 * object and reads other keys through the read helpers. Those helpers return a default instead of
 * throwing. Until a status is parsed, code stays SERVER_UNKNOWN_ERROR.
 */
package com.baidu.hi.luckymoney.channel.response;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseResponse implements Response {
    /**
     * This default is kept when the body is empty or has no status.
     */
    LM_CHANNEL_CODE code = LM_CHANNEL_CODE.SERVER_UNKNOWN_ERROR;
    /**
     * Matches the default code's name; subclasses overwrite it with the status msg, which reads as
     * null when msg is absent.
     */
    String errorMsg = LM_CHANNEL_CODE.SERVER_UNKNOWN_ERROR.getName();

    BaseResponse() {
    }

    /**
     * Returns null when the key is missing or getString fails, and logs only the failure. org.json
     * turns a non-string value, such as a number, into its text rather than failing.
     */
    public String readString(JSONObject jsonObject, String key) {
        if (jsonObject.has(key)) {
            try {
                return jsonObject.getString(key);
            } catch (JSONException e) {
                LogUtil.lme(getResponseName(), "getString error", e);
            }
        }
        return null;
    }

    /**
     * Returns 0 both for a missing key and for a value that cannot be read as a long, so a stored
     * 0 looks the same as an absent key.
     */
    public long readLong(JSONObject jsonObject, String key) {
        if (jsonObject.has(key)) {
            try {
                return jsonObject.getLong(key);
            } catch (JSONException e) {
                LogUtil.lme(getResponseName(), "getLong error", e);
            }
        }
        return 0;
    }

    /**
     * Same contract as readLong, with 0 as the default; org.json converts a numeric string such as
     * "12" to 12.
     */
    public int readInt(JSONObject jsonObject, String key) {
        if (jsonObject.has(key)) {
            try {
                return jsonObject.getInt(key);
            } catch (JSONException e) {
                LogUtil.lme(getResponseName(), "getInt error", e);
            }
        }
        return 0;
    }

    /**
     * Missing or unreadable values read as false.
     */
    public boolean readBoolean(JSONObject jsonObject, String key) {
        if (jsonObject.has(key)) {
            try {
                return jsonObject.getBoolean(key);
            } catch (JSONException e) {
                LogUtil.lme(getResponseName(), "getBoolean error", e);
            }
        }
        return false;
    }

    /**
     * Returns null, not an empty array, when the key is missing or any element is not an int, so
     * one bad element discards the whole array. An empty JSON array gives a zero-length array.
     */
    public int[] readIntArray(JSONObject jsonObject, String key) {
        if (jsonObject.has(key)) {
            try {
                JSONArray jsonArray = jsonObject.getJSONArray(key);
                int[] value = new int[jsonArray.length()];
                for (int idx = 0; idx < jsonArray.length(); idx++) {
                    value[idx] = jsonArray.getInt(idx);
                }
                return value;
            } catch (JSONException e) {
                LogUtil.lme(getResponseName(), "getIntArray error", e);
            }
        }
        return null;
    }

    /**
     * Package-private, for subclasses that walk nested arrays; returns null when the key is absent
     * or holds the wrong type.
     */
    JSONArray readJSONArray(JSONObject jsonObject, String key) {
        if (jsonObject.has(key)) {
            try {
                return jsonObject.getJSONArray(key);
            } catch (JSONException e) {
                LogUtil.lme(getResponseName(), "getJSONArray error", e);
            }
        }
        return null;
    }

    /**
     * Returns null when the key is absent or holds something other than an object, which lets
     * callers skip optional sections with a null check.
     */
    JSONObject readJSONObject(JSONObject jsonObject, String key) {
        if (jsonObject.has(key)) {
            try {
                return jsonObject.getJSONObject(key);
            } catch (JSONException e) {
                LogUtil.lme(getResponseName(), "getJSONObject error", e);
            }
        }
        return null;
    }

    @Override
    public LM_CHANNEL_CODE getCode() {
        return code;
    }

    /**
     * Lets a caller replace the parsed code after construction.
     */
    public void setCode(LM_CHANNEL_CODE code) {
        this.code = code;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return "LuckyMoneyHttpBaseResponse{" +
                "code=" + code +
                ", errorMsg='" + errorMsg + '\'' +
                '}';
    }
}
