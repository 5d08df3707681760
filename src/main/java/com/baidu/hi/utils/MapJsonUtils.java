/*
 * Converts between flat string maps and JSON object text through fastjson. Empty or unparsable
 * input becomes an empty map, and a null map becomes "{}".
 */
package com.baidu.hi.utils;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Map 和 json 文本之间的转换。
 */
public final class MapJsonUtils {

    private MapJsonUtils() {
    }

    /**
     * json 对象文本转成 Map；空文本或无法解析时得到空 Map
     */
    public static HashMap<String, String> fromJson(String json) {
        HashMap<String, String> result = new HashMap<>();
        if (TextUtils.isEmpty(json)) {
            return result;
        }
        try {
            JSONObject object = JSON.parseObject(json);
            if (object != null) {
                for (Map.Entry<String, Object> entry : object.entrySet()) {
                    // Non-string values become their String.valueOf form, e.g. {"n":1} gives "n"
                    // -> "1", while JSON nulls stay as null entries.
                    result.put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
                }
            }
        } catch (JSONException e) {
            LogUtil.e("MapJsonUtils", "fromJson", e);
        }
        return result;
    }

    /**
     * Map 转成 json 对象文本；null 得到 "{}"
     */
    public static String toJson(Map<String, String> map) {
        return map == null ? "{}" : JSON.toJSONString(map);
    }
}
