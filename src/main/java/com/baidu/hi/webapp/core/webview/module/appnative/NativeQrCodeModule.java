/*
 * Exposes QR code scanning under appnative and qrcode. getQrCode registers a listener that
 * forwards each result string to the page's listener callback, starts scanning through the web
 * support object and replies with success at once. getQrCodeCamera only starts the camera variant
 * and sends no reply.
 */
package com.baidu.hi.webapp.core.webview.module.appnative;

import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.ResultCallback;
import com.baidu.hi.webapp.utils.HiModule;

public class NativeQrCodeModule extends HiModule {
    public static final String LISTENER_QR_CODE = "LISTENER_QR_CODE";

    @Override
    public String[] getMultiModule() {
        return new String[]{"appnative", "qrcode"};
    }

    @JSBridgeMethod
    public void getQrCode(JBMap jbMap) {
        final JsCallbackHelper hiMap = new JsCallbackHelper(jbMap);
        // Registered before scanning starts, so the forwarder exists when a result is passed back.
        registerJsFunction(LISTENER_QR_CODE, new ResultCallback<String>() {
            @Override
            public void call(String param) {
                hiMap.callListener(param);
            }
        });
        getWebSupport().getQrCode();
        // This success only confirms that scanning was started; the scanned code arrives through
        // the listener.
        hiMap.callSuccess("success");
    }

    @JSBridgeMethod
    public void getQrCodeCamera(JBMap jbMap) {
        getWebSupport().getQrCodeCamera();
    }
}
