// Stand-in for com.baidu.speech.core.BDSHttpRequestMaker of the speech SDK, which makes the HTTP
// requests to the maker's speech service. Nothing is sent here; it keeps what the app sets: the
// timeouts, the headers for event posts and the data to post.
package com.baidu.speech.core;

import java.nio.charset.Charset;
import java.util.Map;

public class BDSHttpRequestMaker {

    public static byte[] totalData;
    public static Map<String, String> postEventHeaders;
    static int connectTimeout;
    static int timeoutDuration;

    /** The bytes to post for the given data text (UTF-8); null for none. */
    public static byte[] getAllData(String data) {
        if (data == null || data.length() == 0) {
            return null;
        }
        return data.getBytes(Charset.forName("UTF-8"));
    }

    public static void setConnectTimeout(int timeout) {
        connectTimeout = timeout;
    }

    public static void setTimeoutDuration(int timeout) {
        timeoutDuration = timeout;
    }
}
