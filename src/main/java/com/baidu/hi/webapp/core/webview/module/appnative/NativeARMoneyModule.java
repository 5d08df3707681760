/*
 * Lets a page open AR views through the ARManager singleton and reports the outcome through
 * JsCallbackHelper. showARScan and showARMoney act directly, and showARMoney needs a non-empty
 * text key. run picks its action from a type code that comes either nested in a JSON string under
 * data or as top-level fields.
 */
package com.baidu.hi.webapp.core.webview.module.appnative;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.logic.ARManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.HiModule;

/**
 * AR扫描、红火币ar
 */

public class NativeARMoneyModule extends HiModule {

    @Override
    public String[] getMultiModule() {
        return new String[]{AppnativePlatform.APPNATIVE, AppnativePlatform.MODULE_ARMONEY};
    }

    private static final String TAG = "NativeARMoneyModule";

    /**
     * ar扫描
     **/
    @JSBridgeMethod
    public void showARScan(JBMap callback) {
        JsCallbackHelper hiCallback = new JsCallbackHelper(callback);
        ARManager.getInstance().showARScan(getContext());
        hiCallback.callSuccess("showARScan success");
    }

    /**
     * 点击ar红火币
     */
    @JSBridgeMethod
    public void showARMoney(JBMap data) {
        JsCallbackHelper hiCallback = new JsCallbackHelper(data);

        String arKey = data.getString("text");
        LogUtil.I(TAG, "showARMoney:: arKey->" + arKey);
        if (TextUtils.isEmpty(arKey)) {
            LogUtil.I(TAG, "showARMoney:: arKey is empty!");
            hiCallback.callFail("text is null");
            return;
        }
        ARManager.getInstance().showARMoney(getContext(), arKey);
        hiCallback.callSuccess("showARMoney success");

    }

    @JSBridgeMethod
    public void run(JBMap data) {
        if (data == null) {
            return;
        }
        JsCallbackHelper hiCallback = new JsCallbackHelper(data);

        // The nested form wins whenever the parsed data object contains type: data
        // {"type":"0","key":"k"} yields type 0 and key k, and any top-level type and key are
        // ignored.
        JSONObject jsonObject = JSON.parseObject(data.getString("data"));
        String type;
        String arKey;
        // 处理两种传入数据格式
        if (jsonObject != null && jsonObject.containsKey("type")) {
            type = jsonObject.getString("type");
            arKey = jsonObject.getString("key");
        } else {
            type = data.getString("type");
            arKey = data.getString("key");
        }
        // Type 6 opens the scanner, and type 0 opens AR money and needs a key. Any other type
        // launches nothing but still reaches the listener and success reply below.
        JSONObject jo = new JSONObject();

        //动作类型。String，0：启动AR金钱，6：启动AR扫码
        if ("6".equals(type)) {
            ARManager.getInstance().showARScan(getContext());
        } else if ("0".equals(type)) {
            if (TextUtils.isEmpty(arKey)) {
                LogUtil.I(TAG, "showARMoney:: arKey is empty!");
                hiCallback.callFail("key is null");
                return;
            }
            ARManager.getInstance().showARMoney(getContext(), arKey);
        }
        // Every run that gets past the checks above sends the listener an object with an empty
        // url, then a plain success notice.
        jo.put("url", "");
        hiCallback.callListener(jo);
        hiCallback.notifySuccess();
    }
}
