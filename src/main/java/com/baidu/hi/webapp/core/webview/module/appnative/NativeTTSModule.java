/*
 * Speaks text aloud for a page under appnative and tts. startSpeak reads text and gender from the
 * request's data map. It then initialises the TTS controller singleton with the module's context,
 * configures it and starts speaking. cancelSpeak stops speech through the same singleton.
 */
package com.baidu.hi.webapp.core.webview.module.appnative;

import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.tts.TtsController;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.HiModule;

public class NativeTTSModule extends HiModule {
    private static final String TAG = "NativeTTSModule";

    @Override
    public String[] getMultiModule() {
        return new String[]{"appnative","tts"};
    }

    @JSBridgeMethod
    public void startSpeak(JBMap jsBridgeMapEntry) {
        LogUtil.d(TAG, "WebApp:startRecognize");
        // A null request or a missing data map ends the call with no reply at all.
        if (jsBridgeMapEntry != null) {
            JsCallbackHelper hiMap = new JsCallbackHelper(jsBridgeMapEntry);
            JBMap paramsMap = hiMap.getDataMap();
            if (paramsMap != null) {
                try {
                    String text = paramsMap.getString("text");
                    String gender = paramsMap.getString("gender");
                    // init runs on every call, before config and speak.
                    TtsController.getInstance().init(getContext());
                    // The gender value is inserted into the JSON text as it is, without quotes, so
                    // gender 1 gives {"gender":1}.
                    TtsController.getInstance().config("{\"gender\":" + gender + "}");
                    TtsController.getInstance().speak(text);
                    hiMap.notifySuccess();
                } catch (Exception e) {
                    // Any failure is logged and reported to the page without a message.
                    LogUtil.e(TAG, e.getMessage(), e);
                    hiMap.callFail();
                }
            }
        }
    }

    @JSBridgeMethod
    public void cancelSpeak(JBMap jsBridgeMapEntry) {
        // Cancels through the singleton without reading the request, and sends no reply.
        TtsController.getInstance().cancel();
    }

}
