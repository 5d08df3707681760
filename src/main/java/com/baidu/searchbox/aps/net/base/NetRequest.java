/*
 * Holds a URL and a method code. NetExecutor sends the parameters in the body only for
 * METHOD_POST; any other value is sent as a GET.
 */
package com.baidu.searchbox.aps.net.base;

/**
 * A plugin server request: its address and method.
 */
public class NetRequest {

    public static final byte METHOD_GET = 1;
    public static final byte METHOD_POST = 2;

    private final String url;
    private final byte method;

    public NetRequest(String url, byte method) {
        this.url = url;
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public byte getMethod() {
        return method;
    }
}
