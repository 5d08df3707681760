package com.baidu.searchbox.aps.net.base;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The parsed answer of the plugin server: error code and data. The answer is a JSON object
 * {"errorCode": 0, "dataList": [{...}, ...]}.
 */
public class ResponseData {

    private int errorCode;
    private List<JSONObject> dataList = new ArrayList<JSONObject>();

    /** Null when the answer is not such a JSON object. */
    public static ResponseData fromString(String str) {
        try {
            JSONObject obj = new JSONObject(str);
            ResponseData data = new ResponseData();
            data.errorCode = obj.optInt("errorCode", 0);
            JSONArray array = obj.optJSONArray("dataList");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item != null) {
                        data.dataList.add(item);
                    }
                }
            }
            return data;
        } catch (JSONException e) {
            return null;
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public List<JSONObject> getDataList() {
        return dataList;
    }

    @Override
    public String toString() {
        return "errorCode=" + errorCode + ", dataList=" + dataList;
    }
}
