/*
 * Gives page scripts two bridge calls: version returns a fixed integer, and config copies the
 * appAgentId and corporateId fields of a JSON string into the shared ConfigManager singleton.
 */
package com.baidu.hi.webapp.core.webview.module;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.logic.ConfigManager;
import com.baidu.hi.webapp.utils.HiStaticModule;

/**
 * JSBridge底层模块，内部使用
 */
public class DefaultModule extends HiStaticModule {

    @JSBridgeMethod
    public int version() {
        return 22;
    }

    @JSBridgeMethod
    public void config(String data) {
        JSONObject json = JSONObject.parseObject(data);
        // fastjson turns a null or empty string into null, so nothing is stored then; a missing
        // key still stores null.
        if (json != null) {
            ConfigManager.getInstance().setAppAgentId(json.getString("appAgentId"));
            ConfigManager.getInstance().setCorporateId(json.getString("corporateId"));
        }
    }
}
