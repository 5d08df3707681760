/*
 * Base of the channel requests. Subclasses fill in the URL parts, method, body and channel type
 * through the setters, and load sends the request. For ONLINE channels load calls the HTTP client
 * synchronously and forwards the outcome to the listener. Other channel types pass the listener to
 * CallbackDispatcher together with the class's simple name. The listener must be set before load.
 */
package com.baidu.hi.luckymoney.channel.request;

import android.content.Context;

import com.baidu.hi.luckymoney.channel.response.CallbackDispatcher;
import com.baidu.hi.luckymoney.channel.model.LM_REQUEST_METHOD;
import com.baidu.hi.luckymoney.channel.model.LmChannelType;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.http.HttpRequestCallback;
import com.baidu.hi.utils.LogUtil;

import java.net.Proxy;

public abstract class HttpBaseRequest implements ChannelRequest {

    private String baseUrl;
    private String relativeUrl;
    private LM_REQUEST_METHOD method;
    private String params;
    private LmChannelType channelType;
    private String bduss;
    /**
     * Receives the outcome of load, which calls it without a null check.
     */
    ChannelListener listener;

    /**
     * Base address of the red-envelope server: the setting (system property) hi.luckymoney.server,
     * by default the address the request names.
     */
    static String serverUrl(String defaultUrl) {
        return System.getProperty("hi.luckymoney.server", defaultUrl);
    }

    public void setBaseUrl(String baseURL) {
        this.baseUrl = baseURL;
    }

    public void setRelativeUrl(String relativeURL) {
        this.relativeUrl = relativeURL;
    }

    public void setMethod(LM_REQUEST_METHOD method) {
        this.method = method;
    }

    public void setListener(ChannelListener listener) {
        this.listener = listener;
    }

    public void setParams(String params) {
        this.params = params;
    }

    @SuppressWarnings("UnusedParameters")
    public void setContext(Context context) {
    }

    public void setBduss(String bduss) {
        this.bduss = bduss;
    }

    public void setChannelType(LmChannelType channelType) {
        this.channelType = channelType;
    }

    public void load() {
        // Switching on a null channelType or method throws NullPointerException, so both must be
        // set first. The subclasses set them in their constructors.
        switch (channelType) {
            case ONLINE:
                // requestAsync is handled as the failure path and requestSync as the success path.
                // Each passes the code, headers and text on unchanged.
                HttpRequestCallback httpCallback = new HttpRequestCallback() {
                    @Override
                    public void requestAsync(int svrcode, HttpHeader[] headers, String response) {
                        // For -1 only the code is logged. Every failure reaches the listener.
                        if (svrcode == -1) {
                            LogUtil.lme(getRequestName(), "onFailure -1");
                        } else {
                            LogUtil.lme(getRequestName(), "onFailure " + svrcode + " message " + response);
                        }
                        listener.onFailure(svrcode, headers, response);
                    }

                    @Override
                    public void requestSync(int statusCode, HttpHeader[] headers, String response) {
                        LogUtil.lme(getRequestName(), "onSuccess " + statusCode + " message " + response);
                        listener.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void setProxy(Proxy proxy) {

                    }

                    @Override
                    public void setUserAgent(String userAgent) {

                    }
                };
                // Plain concatenation: a base ending in "/luckymoney/" plus "create" gives
                // "/luckymoney/create". GET requests carry their query inside relativeUrl.
                String urlOnline = baseUrl + relativeUrl;
                switch (method) {
                    case GET:
                        // GET sends no body, and only POST sends params.
                        HttpClientManager.getInstance().getSync(urlOnline, null, null, httpCallback);
                        break;
                    case POST:
                        HttpClientManager.getInstance().postStringSync(urlOnline, params, null, httpCallback);
                        break;
                    // A method other than GET or POST sends nothing, and the listener is never
                    // called.
                    default:
                        break;
                }
                break;
            default:
                // Non-ONLINE channels make no HTTP call. The dispatcher receives the listener and
                // the subclass's simple name, e.g. "OpenRequest".
                CallbackDispatcher.dispatch(listener, getClass().getSimpleName());
                break;
        }
    }

    public String toString() {
        return "LuckyMoneyHttpBaseRequest{"
                + "baseURL='" + baseUrl + '\''
                + ", relativeURL='" + relativeUrl + '\''
                + ", method=" + method
                + ", params='" + params + '\''
                + ", channelType=" + channelType
                + ", bduss='" + bduss + '\''
                + '}';
    }

}
