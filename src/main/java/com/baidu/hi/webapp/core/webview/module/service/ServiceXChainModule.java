/*
 * Forwards H5 xchain calls to the LcvBridge singleton: setting nodes, reading a balance, and
 * invoking or querying a transaction. Each method wraps the JBMap in a JsCallbackHelper and passes
 * the raw data string and the helper along. All replies to the page are left to LcvBridge. A null
 * map is only logged and gets no reply.
 */
package com.baidu.hi.webapp.core.webview.module.service;

import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.lcv.LcvBridge;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.webapp.utils.HiModule;
import com.baidu.hi.webapp.utils.JsCallbackHelper;

public class ServiceXChainModule extends HiModule {
    private static final String TAG = "ServiceXChainModule";

    @Override
    public String[] getMultiModule() {
        // Names the module group these methods belong to, as the pair service and xchain.
        return new String[]{"service", "xchain"};
    }


    @JSBridgeMethod
    public void setNodes(JBMap map) {
        LogUtil.d(TAG, "WebApp:setNodes");
        // The helper is only built for a non-null map, so a null map ends after logging.
        if (map != null) {
            JsCallbackHelper jsHelper = new JsCallbackHelper(map);
            String data = jsHelper.getDataString();
            // The helper goes with the data so LcvBridge can report success or failure to the page
            // itself.
            LcvBridge.getInstance().setNodes(data, jsHelper);
        }
    }

    @JSBridgeMethod
    public void getBalance(JBMap map) {
        LogUtil.d(TAG, "WebApp:getBalance");
        if (map != null) {
            JsCallbackHelper jsHelper = new JsCallbackHelper(map);
            String data = jsHelper.getDataString();
            // The data string is passed unparsed; any checking of it happens inside LcvBridge.
            LcvBridge.getInstance().getBalance(data, jsHelper);
        }
    }

    @JSBridgeMethod
    public void invokeTransaction(JBMap map) {
        LogUtil.d(TAG, "WebApp:invokeTransaction");
        if (map != null) {
            JsCallbackHelper jsHelper = new JsCallbackHelper(map);
            String data = jsHelper.getDataString();
            // As with the other calls, this method sends nothing itself once LcvBridge has the
            // request.
            LcvBridge.getInstance().invokeTransaction(data, jsHelper);
        }
    }

    @JSBridgeMethod
    public void queryTransaction(JBMap map) {
        LogUtil.d(TAG, "WebApp:queryTransaction");
        if (map != null) {
            JsCallbackHelper jsHelper = new JsCallbackHelper(map);
            String data = jsHelper.getDataString();
            // The query result reaches the page only through the helper given to LcvBridge.
            LcvBridge.getInstance().queryTransaction(data, jsHelper);
        }
    }

}
