/*
 * Base class for HTTP loaders that send a JSON body by POST, or a plain GET, to baseUrl plus
 * relativeUrl, then pass the result to every registered ResultListener. Subclasses set baseUrl,
 * relativeUrl, method and requestType in their constructors. Callers then set params, add
 * listeners and call load. Each listener receives the loader itself as the Token, so it can tell
 * which request finished.
 */
package com.baidu.hi.appcenter;

import android.content.Context;

import com.baidu.hi.R;
import com.baidu.hi.http.BaseHttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.http.HttpRequestCallback;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.RequestMethod;
import com.baidu.hi.listener.ResultListener;
import com.baidu.hi.listener.Token;
import com.baidu.hi.utils.LogUtil;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 网络请求基类，请求结果回调给注册的监听器
 */
public class BaseInfoLoader implements Token {
    String baseUrl = Constant.PUBLIC_ACCOUNT_BASE_URL;
    private List<ResultListener> listeners = new ArrayList<>();
    /**
     * Starts as an empty object. setParams ignores null, so the setter never makes it null.
     */
    private JSONObject params = new JSONObject();
    RequestMethod method = RequestMethod.POST;
    /**
     * Value 2 makes load add the two client headers. Any other value sends no extra headers.
     */
    private int requestType = 0;
    String relativeUrl;

    void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public void setParams(JSONObject params) {
        if (params != null) {
            this.params = params;
        }
    }

    public JSONObject getParams() {
        return params;
    }

    public void addListener(ResultListener listener) {
        // Duplicates are not filtered, so a listener added twice is notified twice.
        if (listeners == null) {
            listeners = new ArrayList<>();
        }

        listeners.add(listener);
    }

    /**
     * 发送请求
     */
    public void load(final Context context) {
        LogUtil.w("BaseInfoLoader", this.toString());
        HttpHeader[] headers = null;
        if (requestType == 2) {
            headers = new HttpHeader[]{
                    new HttpHeader("x-td-client", "android"),
                    new HttpHeader("x-td-client-version", "v1.0")
            };
        }
        String actUrl = baseUrl + relativeUrl;
        // Appends the version parameter with "&" if the URL already has a query, otherwise with
        // "?". For example "x?a=1" becomes "x?a=1&v=1" and "x" becomes "x?v=1".
        int xIndex = actUrl.contains("?") ? 6 : 7;
        actUrl = actUrl + (xIndex == 6 ? "&" : "?") + "v=1";
        HttpRequestCallback callback = new HttpRequestCallback() {
            @Override
            public void requestSync(int statusCode, HttpHeader[] headers, String data) {
                onSuccess(data);
            }

            @Override
            public void requestAsync(int errorCode, HttpHeader[] headers, String errorMsg) {
                // Codes -1 and -3 become localized messages only when a context is available.
                // Otherwise the raw errorMsg is passed on.
                if (errorCode == -1 && context != null) {
                    onFailure(context.getString(R.string.network_error));
                } else if (errorCode == -3 && context != null) {
                    onFailure(context.getString(R.string.op_failed));
                } else {
                    onFailure(errorMsg);
                }
            }

            @Override
            public void setUserAgent(String agent) {
            }

            @Override
            public void setProxy(Proxy proxy) {
            }
        };
        // GET sends no params; only POST carries the JSON body. Any other method value sends
        // nothing, so listeners are never called.
        switch (method) {
            case POST:
                HttpClientManager.getInstance().postJsonObject(actUrl, params, headers, callback);
                break;
            case GET:
                HttpClientManager.getInstance().getAsync(actUrl, (Map) null, headers, (BaseHttpCallback) callback);
                break;
            default:
                break;
        }

    }

    void onFailure(String errorMsg) {
        for (ResultListener listener : listeners) {
            listener.onFailure(BaseInfoLoader.this, errorMsg);
        }
    }

    void onSuccess(final String data) {
        // A null body is reported as a failure with a fixed message, so onSuccess always receives
        // a non-null string.
        if (data == null) {
            onFailure("communication success");
        } else {
            for (final ResultListener listener : listeners) {
                listener.onSuccess(BaseInfoLoader.this, stripBom(data));
            }
        }
    }

    private static String stripBom(String raw) {
        // Removes one leading U+FEFF byte order mark, so listeners that parse JSON see the opening
        // brace first.
        if (raw != null && raw.startsWith("\uFEFF")) {
            return raw.substring(1);
        }
        return raw;
    }

    @Override
    public String toString() {
        // Logged at the start of every load.
        return "BaseInfoLoader{" +
                "baseUrl='" + baseUrl + '\'' +
                ", params=" + params +
                ", method=" + method +
                ", requestType=" + requestType +
                ", relativeUrl='" + relativeUrl + '\'' +
                '}';
    }
}
