/*
 * Sends one request with HttpURLConnection and reports the outcome through a ResultCallback. The
 * parameters are first form-encoded, then appended to the URL or written as the body. A 200 answer
 * is parsed from the response stream and passed to onResult. Any other status goes to
 * onNoResponse. An IOException anywhere, from encoding through reading, goes to onNetException.
 * The connection is always disconnected at the end.
 */
package com.baidu.searchbox.aps.net.base;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Sends a plugin server request and parses its answer. The parameters go form-encoded, in the
 * body for POST and in the query for GET.
 */
public class NetExecutor<T> {

    /** Code handed to the callback when the request fails on the network. */
    public static final int NET_EXCEPTION = -1;

    /**
     * 30,000 ms, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 30 * 1000;

    private final Context context;

    public NetExecutor(Context context) {
        this.context = context;
    }

    /**
     * Entries that are null or have a null name are skipped, and a null value becomes empty. For
     * example, ("a","1 2") and ("b",null) encode to "a=1+2&b=". A null or empty list gives "".
     */
    static String encode(List<NetResponse<?>> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (NetResponse<?> param : params) {
                if (param == null || param.getName() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=');
                Object value = param.getValue();
                sb.append(URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
            }
        }
        return sb.toString();
    }

    public void send(NetRequest request, List<NetResponse<?>> params,
                     ResponseParser<InputStream, T> parser, ResultCallback<T> callback) {
        HttpURLConnection conn = null;
        try {
            String body = encode(params);
            boolean post = request.getMethod() == NetRequest.METHOD_POST;
            String url = request.getUrl();
            if (!post && body.length() > 0) {
                url += (url.indexOf('?') < 0 ? "?" : "&") + body;
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (post) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = conn.getOutputStream();
                // The output stream is closed even when the write fails; the IOException then
                // reaches the catch below.
                try {
                    os.write(body.getBytes("UTF-8"));
                } finally {
                    os.close();
                }
            }
            int code = conn.getResponseCode();
            // The HTTP status itself is passed as the code, and the body is not read.
            if (code != HttpURLConnection.HTTP_OK) {
                if (callback != null) {
                    callback.onNoResponse(code, params);
                }
                return;
            }
            InputStream is = conn.getInputStream();
            T result;
            // The stream is closed even if the parser throws. Only an IOException is caught here;
            // anything else propagates after the disconnect.
            try {
                result = parser.parse(is);
            } finally {
                is.close();
            }
            if (callback != null) {
                callback.onResult(code, params, result);
            }
        } catch (IOException e) {
            if (callback != null) {
                callback.onNetException(NET_EXCEPTION);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
