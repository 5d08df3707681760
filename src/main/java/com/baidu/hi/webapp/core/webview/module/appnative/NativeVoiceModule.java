/*
 * Bridges speech recognition to web pages under the appnative and asr module names, handing all
 * the work to the VoiceInputLogic singleton. startRecognize gives that singleton the page's
 * callback helper before starting a session. stopRecognize ends the session through cancelVoice,
 * and cancelRecognize ends it through dismissVoice. A call with a null map is ignored and gets no
 * reply.
 */
package com.baidu.hi.webapp.core.webview.module.appnative;

import com.baidu.hi.HiApplication;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.logic.VoiceInputLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.utils.RecordPermissionChecker;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.HiModule;

/**
 * voice相关的容器接口
 *
 */
public class NativeVoiceModule extends HiModule {

    private static final String TAG = "NativeVoiceModule";

    @Override
    public String[] getMultiModule() {
        return new String[] { "appnative", "asr" };
    }

    @JSBridgeMethod
    public boolean hasAudioPermission() {
        // Checks with the application-wide context rather than the module's context, and returns
        // the checker's result directly as the method's value.
        return RecordPermissionChecker.canRecordAudio(HiApplication.context, true);
    }

    /**
     * 开始语音识别
     * @param map data为containerId
     */
    @JSBridgeMethod
    public void startRecognize(final JBMap map) {
        LogUtil.d(TAG, "WebApp:startRecognize");
        if (map != null) {
            final JsCallbackHelper hiMap = new JsCallbackHelper(map);
            try {
                final String containerId = hiMap.getDataString();
                // The callback is set before startVoice is called. Success here means only that
                // starting did not throw, not that any text was recognized; an exception is logged
                // without replying.
                VoiceInputLogic.getInstance().setCallback(hiMap);
                VoiceInputLogic.getInstance().startVoice(getContext(), containerId);
                hiMap.notifySuccess();
            } catch (Exception e) {
                LogUtil.e(TAG, "", e);
            }
        }
    }

    @JSBridgeMethod
    public void stopRecognize(final JBMap map) {
        LogUtil.d(TAG, "WebApp:stopRecognize");
        if (map != null) {
            final JsCallbackHelper hiMap = new JsCallbackHelper(map);
            // The boolean from cancelVoice decides the reply: true reports success, and false
            // reports "failure!".
            final boolean isRecognizing =VoiceInputLogic.getInstance().cancelVoice(getContext());
            if (isRecognizing) {
                hiMap.notifySuccess();
            } else {
                hiMap.callFail("failure!");
            }
        }
    }

    @JSBridgeMethod
    public void cancelRecognize(final JBMap map) {
        LogUtil.d(TAG, "WebApp:stopRecognize");
        if (map != null) {
            final JsCallbackHelper hiMap = new JsCallbackHelper(map);
            // Success is reported unconditionally after dismissVoice, unlike stopRecognize, whose
            // reply depends on cancelVoice's result.
            VoiceInputLogic.getInstance().dismissVoice(getContext());
            hiMap.notifySuccess();
        }
    }
}
