/*
 * Process-wide switch that brings the voice stack up and down. start wires UI events, the
 * presenter, call handling, contact lookup, the optional mock server and TTS, and stop unwinds
 * them. The started flag turns repeated calls into no-ops.
 */
package com.baidu.hi.voice.interactor;

import android.annotation.SuppressLint;
import android.content.Context;

import com.baidu.hi.tts.TtsController;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MockServer;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.voice.utils.ContactInfoProvider;
import com.baidu.hi.voice.utils.VoipConfig;

public class VoiceEngine {
    /**
     * The singleton keeps the Context given to start in mContext, hence the suppressed lint
     * warning.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile VoiceEngine instance = null;
    private boolean started = false;
    private Context mContext;

    private VoiceEngine() {

    }

    public static VoiceEngine getInstance() {
        if (instance == null) {
            synchronized (VoiceEngine.class) {
                if (instance == null) {
                    instance = new VoiceEngine();
                }
            }
        }
        return instance;
    }

    public void start(Context context) {
        LogUtil.voip("VoiceEngine", "startWork");
        // A second start only logs, so registration and init run once per start/stop cycle.
        if (!started) {
            CallHandler.getInstance().registerUiEvents(context);
            mContext = context;
            if (!VoipConfig.isDualCallEnabled()) {
                InCallPresenter.getInstance().init(context);
            }
            CallHandler.getInstance().init(context);
            ContactInfoProvider.getInstance().init(context);
            started = true;
            if (VoipConfig.isMultiCallEnabled()) { //mock相关
                MockServer.getInstance().register(context);
            }
            // initTts reads mContext, so it must run after mContext is assigned above.
            initTts();
        }
    }

    private void initTts() {
        TtsController.getInstance().init(mContext);
    }

    public void stop(boolean stop) {
        LogUtil.voip("VoiceEngine", "stopWork");
        if (started) {
            CallHandler.getInstance().unregisterUiEvents();
            if (!VoipConfig.isDualCallEnabled()) {
                InCallPresenter.getInstance().release();
            }
            // When stop is true the presenter also gets onInCallPaused, whatever the dual-call
            // setting.
            if (stop) {
                InCallPresenter.getInstance().onInCallPaused();
            }
            CallHandler.getInstance().release();
            started = false;
            if (VoipConfig.isMultiCallEnabled()) {//mock相关
                MockServer.getInstance().stopWork();
            }
        }
    }

    public boolean isStarted() {
        return started;
    }

    static {
        // Loads the native library when the class initializes, so it is loaded before getInstance
        // can return. If it cannot be found, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("rtinterphone-jni");
    }
}
