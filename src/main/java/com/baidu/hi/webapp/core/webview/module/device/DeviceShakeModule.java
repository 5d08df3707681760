/*
 * Lets web pages start and stop shake detection under the device and shake module names. start
 * registers a callback under LISTENER_SHAKE that relays each event's data to the page's listener,
 * then asks the web support object to begin listening. stop only halts that listener and does not
 * unregister the callback.
 */
package com.baidu.hi.webapp.core.webview.module.device;

import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.ResultCallback;
import com.baidu.hi.webapp.utils.HiModule;

/**
 * 功能：设备的摇动检测
 */

public class DeviceShakeModule extends HiModule {

    public static final String LISTENER_SHAKE = "LISTENER_SHAKE";

    @Override
    public String[] getMultiModule() {
        return new String[] { DevicePlatform.MODULE_DEVICE, DevicePlatform.MODULE_SHAKE };
    }

    @JSBridgeMethod
    public void start(JBMap jBMap){
        final JsCallbackHelper hiMap = new JsCallbackHelper(jBMap);
        try {
            registerJsFunction(LISTENER_SHAKE, new ResultCallback() {
                @Override
                public void call(Object data) {
                    hiMap.callListener(data);
                }
            });
            // The callback is registered before listening starts, and an exception in either step
            // reports "fail".
            getWebSupport().startShakeListener();
            hiMap.notifySuccess();
        } catch (Exception e) {
            hiMap.callFail("fail");
        }
    }

    @JSBridgeMethod
    public void stop(JBMap jBMap){
        final JsCallbackHelper hiMap = new JsCallbackHelper(jBMap);
        try {
            getWebSupport().stopShakeListener();
            hiMap.notifySuccess();
        } catch (Exception e) {
            hiMap.callFail("fail");
        }
    }
}
