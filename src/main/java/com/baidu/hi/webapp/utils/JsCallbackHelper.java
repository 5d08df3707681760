/*
 * Wraps the JBMap of one JS call: reads its data entry and invokes its onsuccess, onfail or
 * listener callbacks by name, each call returning whether a callback was found and applied.
 */
package com.baidu.hi.webapp.utils;

import com.baidu.hi.jsbridge.module.JBCallback;
import com.baidu.hi.jsbridge.module.JBMap;

public class JsCallbackHelper {
    private final JBMap jsonMap;

    public JsCallbackHelper(JBMap jBMap) {
        this.jsonMap = jBMap;
    }

    public String getDataString() {
        return jsonMap == null ? null : jsonMap.getString("data");
    }

    public JBMap getDataMap() {
        return jsonMap == null ? null : jsonMap.getJBMap("data");
    }

    public boolean callSuccess(Object ...args) {
        return invokeCallback("onsuccess", args);
    }

    public boolean notifySuccess() {
        return callSuccess("success");
    }

    public boolean callFail(Object ...args) {
        return invokeCallback("onfail", args);
    }

    public boolean callDataError() {
        return callFail("data error");
    }

    public boolean callListener(Object ...args) {
        return invokeCallback("listener", args);
    }

    /**
     * True only when the map exists and holds a callback under name; with a null map both getters
     * return null and every call returns false.
     */
    private boolean invokeCallback(String name, Object ...args) {
        boolean res = false;
        if (jsonMap != null) {
            JBCallback callback =  jsonMap.getCallback(name);
            if (callback != null) {
                callback.apply(args);
                res = true;
            }
        }
        return res;
    }
}
