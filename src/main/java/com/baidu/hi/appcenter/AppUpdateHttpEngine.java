/*
 * Sends a GET or POST request synchronously, trying up to three times, and turns the response into
 * a DownloadEntity. execute reads four positional values from the ParamList: task type, method
 * flag, URL and a parameter map. Each attempt's callback writes responseJson, httpStatus and
 * errorCode into instance fields. packageEntity then reads those fields, so the parsed entity
 * reflects whatever the latest callback left there.
 */
package com.baidu.hi.appcenter;

import android.text.TextUtils;

import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.bean.parser.JsonResponseParser;
import com.baidu.hi.bean.parser.ParamList;
import com.baidu.hi.entity.DownloadEntity;
import com.baidu.hi.listener.ListProvider;
import com.baidu.hi.utils.LogUtil;

import java.util.Map;

/**
 * 同步执行 http 请求并把结果解析为实体，最多尝试三次
 */
public class AppUpdateHttpEngine {

    /**
     * Holds the positional request values: index 0 is the task type, 1 is the method flag, 2 is
     * the URL and 3 is the parameter map.
     */
    private final ParamList parser;
    /**
     * Passed to JsonResponseParser.parse whenever a non-empty body is parsed.
     */
    private final ListProvider listener;

    public AppUpdateHttpEngine(final ParamList parser, final ListProvider listener) {
        this.parser = parser;
        this.listener = listener;
    }

    /**
     * Written by the request callbacks and read by packageEntity. On success httpStatus is set to
     * 200 and errorCode to 0.
     */
    String responseJson = "";
    int httpStatus;
    int errorCode;
    /**
     * Task type copied from param 0 and stamped onto every returned entity.
     */
    private int statusCode;

    /** 执行网络请求 */
    public DownloadEntity execute() {
        // The casts expect Integers at indexes 0 and 1. Any other type throws ClassCastException
        // before a request is sent.
        statusCode = (int) parser.getParam(0);
        int method = (int) parser.getParam(1);
        String url = (String) parser.getParam(2);
        DownloadEntity baseEntity = null;
        // Method 0 means GET with a Map<String,Object> of query params. Any other value takes the
        // POST branch with a Map<String,String> form body.
        if (method == 0) {
            Map<String, Object> data = (Map<String, Object>) parser.getParam(3);
            int i = 0;
            // At most three attempts (i = 0, 1, 2). The loop ends early only when httpStatus is 200
            // after an attempt. The entity from the last attempt is returned.
            do {
                baseEntity = doGet(url, data);
                if (httpStatus == 200) {
                    break;
                }
                i++;
            } while (i <= 2);
        } else {
            Map<String, String> data = (Map<String, String>) parser.getParam(3);
            int i = 0;
            // Same three-attempt loop as the GET branch, ending early only on status 200.
            do {
                baseEntity = doPost(url, data);
                if (httpStatus == 200) {
                    break;
                }
                i++;
            } while (i <= 2);
        }
        // This logs the body from the last attempt, which is empty if that attempt failed.
        LogUtil.d("BaseHttpEngine", "AppUpdate::receive json: " + responseJson.trim());
        return baseEntity;
    }

    /** 执行 Post 请求 */
    private DownloadEntity doPost(final String url, final Map<String, String> data) {
        // A successful callback sets httpStatus to 200 no matter which status the server returned,
        // and the retry loop tests exactly that value.
        HttpClientManager.getInstance().postFormSync(url, data, null, new HttpCallback() {
            @Override
            public void receive(final String json) {
                responseJson = json;
                httpStatus = 200;
                errorCode = 0;
            }

            @Override
            public void fail(final int code, final String msg) {
                // On failure both codes take the failure code, and responseJson is cleared.
                httpStatus = code;
                errorCode = code;
                responseJson = "";
            }
        });
        // Builds the entity from whatever the callback stored in the shared fields.
        return packageEntity();
    }

    /** 执行 get 请求 */
    private DownloadEntity doGet(String url, final Map params) {
        StringBuilder sb = new StringBuilder();
        // Builds "&key=value" pairs in the map's iteration order, without URL-encoding. For
        // example {a=1, b=2} gives "&a=1&b=2".
        for (final Object o : params.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            sb.append("&").append(entry.getKey()).append("=").append(entry.getValue());
        }
        final String str = sb.toString();
        // Only the first "&" becomes "?", so "&a=1&b=2" is appended as "?a=1&b=2". An empty map
        // leaves the URL unchanged.
        if (!str.isEmpty()) {
            url = url + new StringBuilder(str.replaceFirst("&", "?"));
            LogUtil.d("BaseHttpEngine", "AppUpdate::doGet final request send data: " + url);
        }
        HttpClientManager.getInstance().getSync(url, (Map) null, (HttpHeader[]) null, new HttpCallback() {

            @Override
            public void receive(final String json) {
                responseJson = json;
                httpStatus = 200;
                errorCode = 0;
            }

            @Override
            public void fail(final int code, final String msg) {
                httpStatus = code;
                errorCode = code;
                responseJson = "";
            }
        });
        return packageEntity();
    }

    /** 解析 http 请求的结果 */
    private DownloadEntity packageEntity() {
        // Measured in whole seconds, so any parse shorter than a second is logged as 0.
        final int tsb = (int) (System.currentTimeMillis() / 1000);
        DownloadEntity package1234 = null;
        final JsonResponseParser parser = new JsonResponseParser();
        // An empty body from a failed attempt still yields an entity carrying the codes and task
        // type, rather than null.
        if (!TextUtils.isEmpty(responseJson)) {
            package1234 = parser.parse(responseJson, listener);
            package1234.setConnectCode(errorCode);
            package1234.setRespStatus(httpStatus);
            package1234.setTaskType(statusCode);
        } else {
            package1234 = new DownloadEntity();
            package1234.setConnectCode(errorCode);
            package1234.setRespStatus(httpStatus);
            package1234.setTaskType(statusCode);
        }
        LogUtil.d("BaseHttpEngine",
                "AppUpdate::packageBaseEntity 解析数据耗时时间为: " + ((int) (System.currentTimeMillis() / 1000) - tsb) + " seconds");
        return package1234;
    }
}
