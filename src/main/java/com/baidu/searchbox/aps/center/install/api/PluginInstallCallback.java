/*
 * Defines the result codes an install reports through onResult, plus an ExtraInfo value whose
 * status code travels as a JSON string in the extra argument; toString writes that string and
 * parse reads it back.
 */
package com.baidu.searchbox.aps.center.install.api;

import android.text.TextUtils;

import com.baidu.searchbox.aps.base.utils.BaseConfiger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 安装回调接口
 */
public interface PluginInstallCallback {
    // 安装成功
    int RESULT_CODE_SUCCESS = 1;
    // 安装失败
    int RESULT_CODE_FAIL = 2;
    // 需要重启
    int RESULT_CODE_NEED_RESTART = 3;
    // 取消安装
    int RESULT_CODE_CANCEL = 4;

    void onResult(String name, int resultCode, String extra);

    /**
     * 插件附加信息
     */
    class ExtraInfo {

        private static final String JSON_KEY_STATUS_CODE = "status_code";

        /**
         * Keeps -1 unless parse finds a status code or a caller sets it.
         */
        public int statusCode = -1;

        /**
         * Returns null when the string is null or empty, is not valid JSON, or has no status_code
         * readable as an int; for example {"status_code":5} gives an ExtraInfo with statusCode 5.
         */
        public static ExtraInfo parse(String extraInfoStr) {
            ExtraInfo extraInfo = null;
            if (!TextUtils.isEmpty(extraInfoStr)) {
                try {
                    JSONObject jsonObject = new JSONObject(extraInfoStr);
                    int statusCode = jsonObject.getInt(JSON_KEY_STATUS_CODE);
                    extraInfo = new ExtraInfo();
                    extraInfo.statusCode = statusCode;
                } catch (JSONException e) {
                    if (BaseConfiger.isDebug()) {
                        e.printStackTrace();
                    }
                }
            }
            return extraInfo;
        }

        @Override
        public String toString() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(JSON_KEY_STATUS_CODE, statusCode);
            } catch (JSONException e) {
                if (BaseConfiger.isDebug()) {
                    e.printStackTrace();
                }
            }
            // Produces an object holding only status_code, e.g. {"status_code":-1} for a fresh
            // instance, which is the form parse expects.
            return jsonObject.toString();
        }
    }
}
