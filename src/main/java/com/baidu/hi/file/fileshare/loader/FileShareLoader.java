/*
 * Base for one JSON-over-HTTP call. A subclass fills baseUrl, relativeUrl, method, params and
 * optional form fields, and load hands them to the shared HttpClientManager, routing its callbacks
 * to loaderListener. The callback writes cancelled, proxyAddress and remoteAddress back onto this
 * loader, so those hold response-time values only after a callback has run. cancel marks the
 * loader and asks the manager to cancel the request by the given operation name.
 */
package com.baidu.hi.file.fileshare.loader;

import android.content.Context;
import android.support.annotation.NonNull;

import com.baidu.hi.http.BaseHttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.http.HttpRequestCallback;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 封装一个网络请求
 */
public abstract class FileShareLoader {

    /**
     * Final and initialized to false, so it never changes.
     */
    final boolean isReady = false; // 是否准备完毕
    /**
     * Set true by cancel and when the async callback reports -2; nothing here resets it to false.
     */
    public boolean cancelled = false; // 是否已取消
    public String baseUrl; // 请求的host
    public String relativeUrl; //请求的url
    protected FSHARE_METHOD_TYPE method; /* 方法类型，是GET还是POST*/
    protected String params; /* post json格式参数*/
    String proxyAddress;
    String remoteAddress;
    /**
     * Extra name/value pairs that load copies into an array and passes to the HTTP manager with
     * the request.
     */
    private final List<HttpHeader> formFields = new ArrayList<>();
    /**
     * Receives every response; the callbacks dereference it, so it must be set before a response
     * arrives.
     */
    FileShareCallback loaderListener;

    /**
     * Values are turned into text with String.valueOf, so a null value is stored as the text
     * "null".
     */
    void addFormField(String name, Object value) {
        formFields.add(new HttpHeader(name, String.valueOf(value)));
    }

    protected FileShareLoader() {
    }


    public void setMethod(FSHARE_METHOD_TYPE method) {
        this.method = method;
    }

    public void setLoaderListener(FileShareCallback loaderListener) {
        this.loaderListener = loaderListener;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getProxyAddress() {
        return proxyAddress;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public abstract String getOperationName();

    public void load(@NonNull Context context) {
        // Snapshot of the form fields taken now; fields added after this call are not sent with
        // this request.
        HttpHeader[] formDataArray = new HttpHeader[formFields.size()];
        formFields.toArray(formDataArray);

        HttpRequestCallback httpRequestCallback = new HttpRequestCallback() {
            @Override
            public void requestAsync(int responseCode, HttpHeader[] headers, String jsonBody) {
                // -2 表示已取消，-1 表示失败，其余按成功处理
                int tmpcode = 0;
                // Example: 200 gives tmpcode 0 and -1 gives -1, while a 404 is also passed on as
                // 0. A -2 marks the loader cancelled and the listener still receives 0.
                if (responseCode == -2) {
                    cancelled = true;
                } else if (responseCode == -1) {
                    tmpcode = -1;
                }

                loaderListener.onAsyncResponse(tmpcode, headers, jsonBody);
            }

            @Override
            public void requestSync(int responseCode, HttpHeader[] headers, String jsonBody) {
                // The sync path forwards the raw responseCode unchanged, unlike the async path
                // above.
                loaderListener.onSyncResponse(responseCode, headers, jsonBody);
            }

            @Override
            public void setProxy(Proxy p) {
                if (p != null) {
                    // Stores the proxy's socket address as text; a null proxy leaves proxyAddress
                    // as it was.
                    InetSocketAddress addr = (InetSocketAddress) p.address();
                    proxyAddress = addr.toString(); //解析ip
                }
            }

            @Override
            public void setUserAgent(String ua) {
                // The value given as the user agent is what getRemoteAddress later returns.
                remoteAddress = ua;
            }
        };

        // The full URL is baseUrl followed directly by relativeUrl, with no separator inserted, so
        // relativeUrl must carry any query string. A method other than POST or GET sends nothing,
        // and the listener is never called.
        switch (method) {
        case POST:
            HttpClientManager.getInstance().post(baseUrl + relativeUrl,
                    params,
                    formDataArray,
                    httpRequestCallback);
            break;
        case GET:
            // GET passes no query map and does not use params; only the URL and the form fields go
            // out.
            HttpClientManager.getInstance().get(baseUrl + relativeUrl,
                    (Map) null,
                    formDataArray,
                    (BaseHttpCallback) httpRequestCallback);
            break;
        default:
            break;
        }
    }

    public void cancel(String operationName) {
        // The flag is set before the manager is asked to cancel, so it reads true even if the
        // request had already completed.
        cancelled = true;
        HttpClientManager.getInstance().cancelRequest(operationName);
    }
}
