/*
 * Holds the details of one failed file share step and turns them into the JSON object that
 * FShareFileReport puts under its "error" key.
 */
package com.baidu.hi.file.fileshare.report;

import com.alibaba.fastjson.JSONObject;

/**
 * The failed step of a file share (bzCode tells which step) with what the server and the network
 * said.
 */
public class FShareErrorReport {

    /**
     * Code of the step that failed; it is written as "bz_code", the same key the success steps
     * use.
     */
    public final int bzCode;
    public final String httpCode;
    public final String code;
    public final String message;
    public final String headers;
    public final String remoteAddress;
    public final String proxyAddress;
    public final String systemProxy;
    public final int timeout;
    public final String ip;

    /**
     * Takes every value as given, with no checks; null strings stay null in the JSON.
     */
    public FShareErrorReport(int bzCode, String httpCode, String code, String message, String headers,
                             String remoteAddress, String proxyAddress, String systemProxy, int timeout, String ip) {
        this.bzCode = bzCode;
        this.httpCode = httpCode;
        this.code = code;
        this.message = message;
        this.headers = headers;
        this.remoteAddress = remoteAddress;
        this.proxyAddress = proxyAddress;
        this.systemProxy = systemProxy;
        this.timeout = timeout;
        this.ip = ip;
    }

    /**
     * Package-private, so only the report classes here build this JSON; the field names map to
     * shorter keys, for example remoteAddress to "remote" and systemProxy to "sys_proxy".
     */
    JSONObject toJson() {
        JSONObject object = new JSONObject();
        object.put("bz_code", bzCode);
        object.put("http_code", httpCode);
        object.put("code", code);
        object.put("message", message);
        object.put("headers", headers);
        object.put("remote", remoteAddress);
        object.put("proxy", proxyAddress);
        object.put("sys_proxy", systemProxy);
        object.put("timeout", timeout);
        object.put("ip", ip);
        return object;
    }
}
