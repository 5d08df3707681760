/*
 * Forwards JavaScript-bridge requests to the lcv plugin through HiPluginImpl and reports each
 * result back to the page's JsCallbackHelper. Each request first passes through appendBduss, which
 * adds the current user's bduss to the JSON parameters. It is then wrapped in a
 * PluginResultCallback that keeps the method name and final parameters. That callback maps result
 * code 0 to success, -2 to a plugin download and install through ApsPluginCallback, and any other
 * code to failure. The bridge is a lazily created process-wide singleton with no state of its own.
 */
package com.baidu.hi.lcv;

import android.text.TextUtils;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.json.ApsPluginEntity;
import com.baidu.hi.plugin.ApsPluginCallback;
import com.baidu.hi.plugin.HiPluginImpl;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.mail.utils.LogUtils;
import com.baidu.searchbox.plugin.api.InvokeCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class LcvBridge {

    /**
     * Volatile so that double-checked locking in getInstance never lets another thread see a
     * half-constructed instance.
     */
    private static volatile LcvBridge instance;

    /**
     * Double-checked locking: the unlocked null test skips synchronization once the instance
     * exists, and the second test inside the lock stops two racing threads from both constructing
     * one.
     */
    public static LcvBridge getInstance() {
        if (instance == null) {
            synchronized (LcvBridge.class) {
                if (instance == null) {
                    instance = new LcvBridge();
                }
            }
        }
        return instance;
    }

    private LcvBridge() {
    }

    public void setNodes(String params, JsCallbackHelper callback) {
        // If params is not valid JSON, appendBduss returns an empty string, and that empty string
        // is what the plugin and the callback receive.
        String pluginParam = appendBduss(params);
        HiPluginImpl.getInstance().lcvPlugin(HiApplication.context,
                "setNodes", pluginParam, new PluginResultCallback("setNodes",
                        pluginParam, callback));
    }

    public void getBalance(String params, JsCallbackHelper callback) {
        String pluginParam = appendBduss(params);
        HiPluginImpl.getInstance().lcvPlugin(HiApplication.context,
                "getBalance", pluginParam,
                new PluginResultCallback("getBalance", pluginParam, callback));
    }

    public void invokeTransaction(String params, JsCallbackHelper callback) {
        String pluginParam = appendBduss(params);
        HiPluginImpl.getInstance().lcvPlugin(HiApplication.context,
                "invokeTransaction",
                pluginParam,
                new PluginResultCallback("invokeTransaction", pluginParam, callback));
    }

    public void queryTransaction(String params, JsCallbackHelper callback) {
        String pluginParam = appendBduss(params);
        // The same method-name string goes to both the plugin call and the callback, so the
        // install path in PluginResultCallback hands the plugin the identical name.
        HiPluginImpl.getInstance().lcvPlugin(HiApplication.context,
                "queryTransation",
                pluginParam,
                new PluginResultCallback("queryTransation", pluginParam, callback));
    }

    /**
     * Sends empty parameters with no bduss and a null callback, so no result of this call is
     * reported anywhere.
     */
    public void clearPrivateKey() {
        HiPluginImpl.getInstance().lcvPlugin(HiApplication.context,
                "clearPrivateKey", "", null);
    }

    /**
     * json append bduss
     *
     * @param jsonStr jsonStr
     */
    private String appendBduss(String jsonStr) {
        // Stays the return value when parsing fails, so bad input yields an empty string rather
        // than the original text.
        String paramsStr = "";
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // put replaces any existing bduss key; for example {"a":1} becomes
            // {"a":1,"bduss":<current user's value>}.
            jsonObject.put("bduss", AccountUtil.getInstance().getNowUser().getBduss());
            paramsStr = jsonObject.toString();
        } catch (JSONException e) {
            LogUtil.e("LcvBridge", "append bduss json error", e);
        }
        return paramsStr;
    }

    /**
     * Keeps the method name and the exact parameters sent so that, on code -2, the install flow
     * can be given everything needed to reach the same plugin method again.
     */
    private static class PluginResultCallback implements InvokeCallback {

        final String methodName;
        final String pluginParam;
        final JsCallbackHelper callback;

        PluginResultCallback(String methodName, String pluginParam, JsCallbackHelper callback) {
            this.methodName = methodName;
            this.pluginParam = pluginParam;
            this.callback = callback;
        }

        @Override
        public void onResult(@LcvConstant.ErrorCode int code, String msg) {
            LogUtil.I("LcvBridge", "invokeCallback : code = " + code + "; msg = " + msg);
            // With no JS callback, every result, including -2, is only logged and nothing else
            // happens.
            if (callback != null) {
                switch (code) {
                    case 0:
                        // 成功
                        callback.notifySuccess();
                        // The success notification is always sent first, and the message follows
                        // as listener data only when it is non-empty.
                        if (!TextUtils.isEmpty(msg)) {
                            callback.callListener(msg);
                        }
                        break;
                    // Code -2 means the plugin must be downloaded and installed before the call
                    // can proceed.
                    case -2:
                        //下载并且安装插件
                        ApsPluginEntity entity = new ApsPluginEntity();
                        entity.setPackageName("com.baidu.hi.lcvplugin");
                        entity.setMethodName(methodName);
                        entity.setCancelFinish(false);
                        entity.setInstalledFinish(false);
                        entity.setPluginParam(pluginParam);
                        // Passing this callback lets the outcome after installation come back
                        // through this same onResult and reach the original JS callback.
                        entity.setCallback(this);
                        new ApsPluginCallback(BaseBridgeActivity.getTopActivity(), entity, null, null).onResult(code,
                                msg);
                        break;
                    default:
                        // Any code other than 0 and -2 is logged and passed to the page as a
                        // failure carrying the plugin's message.
                        LogUtils.w("LcvBridge", msg);
                        callback.callFail(msg);
                        break;
                }
            }
        }
    }
}
