/*
 * Reads optional JSON keys with defaults: a missing key gives "" or 0, and a present value is
 * turned into a string with toString, so a number 5 becomes "5".
 */
package com.baidu.hi.bean.parser;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
    public static String getStringOrEmpty(final JSONObject jsonObj, final String key) throws JSONException {
        return jsonObj.has(key) ? jsonObj.get(key).toString() : "";
    }

    public static int getIntOrZero(final JSONObject jsonObj, final String key) throws JSONException {
        // The key check only covers absence; a present key whose value is not numeric still makes
        // getInt throw JSONException.
        return jsonObj.has(key) ? jsonObj.getInt(key) : 0;
    }
}
