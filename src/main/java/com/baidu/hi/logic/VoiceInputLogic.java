/*
 * Sends speech-recognition events to a web-page callback as JSON and drives the recognizer on
 * request from the page. startVoice sets up VoicePresenter with a handler built around this
 * listener and starts it. The handler's callbacks reach the on-methods, which send status 1 for
 * partial text, 2 for final text with pinyin, and 3 with a mapped error category. cancelVoice and
 * dismissVoice stop the recognizer and set pending flags, and onAsrExit later sends status 6 or 7
 * for them. The status field follows the session from START through READY or CANCEL to EXIT.
 */
package com.baidu.hi.logic;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.HiApplication;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.presenter.VoicePresenter;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voiceinput.VoiceEventListener;
import com.baidu.hi.voiceinput.VoiceResultHandler;
import com.baidu.hi.voiceinput.VoiceStatus;
import com.baidu.hi.webapp.utils.JsCallbackHelper;

public class VoiceInputLogic implements VoiceEventListener {
    private static final String TAG = "VoiceLogic";
    private static volatile VoiceInputLogic sInstance;
    /**
     * One object is reused for every partial, final and error message. Each call overwrites its
     * keys before passing it on, so the callback receives the same instance every time.
     */
    private final JSONObject resultObject = new JSONObject();
    private com.baidu.hi.webapp.utils.JsCallbackHelper callback;
    private VoiceStatus status = VoiceStatus.EXIT;
    /**
     * Set by cancelVoice and dismissVoice and cleared in onAsrExit after the matching status 6 or
     * 7 is sent, or cleared without sending if no callback is set.
     */
    private boolean pendingCancel;
    private boolean pendingDismiss;
    private final VoiceResultHandler resultHandler;

    public static VoiceInputLogic getInstance() {
        if (sInstance == null) {
            synchronized (NetManager.class) {
                if (sInstance == null) {
                    sInstance = new VoiceInputLogic();
                }
            }
        }
        return sInstance;
    }

    public VoiceInputLogic() {
        super();
        resultHandler = new VoiceResultHandler(this);
    }

    /**
     * Until a callback is set, events only change status and nothing is delivered.
     */
    public void setCallback(JsCallbackHelper callback) {
        this.callback = callback;
    }

    @Override
    public void onPartialResult(CharSequence result) {
        if (callback != null) {
            resultObject.put("status", 1);
            resultObject.put("result", result.toString());
            String pinyin = NetManager.getInstance().toPinyinString(result.toString());
            resultObject.put("pinyin", pinyin);
            resultObject.put("errCode", 0);
            callback.callListener(resultObject);
        }
    }

    @Override
    public void onFinalResult(CharSequence res, String what) {
        String result = res.toString();
        LogUtil.D(TAG, "the end->" + res.toString());
        if (callback != null) {
            resultObject.put("status", 2);
            resultObject.put("result", result);
            String pinyin = NetManager.getInstance().toPinyinString(result);
            resultObject.put("pinyin", pinyin);
            resultObject.put("errCode", 0);
            LogUtil.d(TAG, "result: " + resultObject);
            callback.callListener(resultObject);
        }
    }

    @Override
    public void onVolumeChanged(int volume) {

    }

    @Override
    public void onReady() {
        if (status == VoiceStatus.START){
            status = VoiceStatus.READY;
        }
    }

    @Override
    public void onAsrExit() {
        LogUtil.w(TAG, "--asrExit--" + status);
        // Any status except DISMISS becomes EXIT. If a cancel and a dismiss are both pending,
        // status 6 is sent and then 7.
        if (status != VoiceStatus.DISMISS){
            status = VoiceStatus.EXIT;
            if (pendingCancel) {
                if (callback != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("status", 6);
                    callback.callListener(jsonObject);
                }
                pendingCancel = false;
            }
            if (pendingDismiss) {
                if (callback != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("status", 7);
                    callback.callListener(jsonObject);
                }
                pendingDismiss = false;
            }
        }
    }

    @Override
    public void onAsrFinishSuccess() {
        LogUtil.D(TAG, "--asrFinishSuccess--" +  status);
        // A successful finish that follows a cancel or dismiss request is followed by stopping the
        // presenter.
        if (status == VoiceStatus.CANCEL) {
            VoicePresenter.getInstance(HiApplication.context).stop();
        }
    }

    @Override
    public void onAsrFinishError(int errorCode, String description) {
        LogUtil.w(TAG, "--asrFinishError--" + status + ", code=" + errorCode + ", msg=" + description);
        // Status becomes EXIT before the callback runs, so a later cancelVoice returns false.
        status = VoiceStatus.EXIT;
        if (callback != null) {
            resultObject.put("status", 3);
            resultObject.put("result", "");
            resultObject.put("pinyin", "");
            // the first digit of the error code selects the error category
            int type = Integer.parseInt(String.valueOf(errorCode).substring(0, 1));
            int errorType;
            switch (type) {
                case 3:
                    if (errorCode >= 3001 && errorCode <= 3003) {
                        errorType = 2;
                    } else {
                        errorType = 5;
                    }
                    break;
                case 1:
                case 2:
                    errorType = 3;
                    break;
                case 9:
                    errorType = 1;
                    break;
                default:
                    errorType = 0;
            }
            resultObject.put("errCode", errorType);
            callback.callListener(resultObject);
        }
    }

    @Override
    public void onAudioData(byte[] data) {

    }

    public void startVoice(Context context, String params) {
        LogUtil.D(TAG, "--voiceStart--" + status);
        status = VoiceStatus.START;
        JSONObject paramJsonObject = new JSONObject();
        // With null params the object stays empty, so app_id, pid, app_key and url are all passed
        // as null.
        if (params != null) {
            paramJsonObject = JSON.parseObject(params);
        }
        LogUtil.d(TAG, "--params--" + paramJsonObject.toString());
        // The listener and web mode are set before start, so events from this session reach
        // resultHandler.
        VoicePresenter.getInstance(HiApplication.context).setListener(resultHandler);
        VoicePresenter.getInstance(HiApplication.context).setWebMode(true);
        VoicePresenter.getInstance(HiApplication.context).start(null, true, paramJsonObject.getString("app_id"),
                paramJsonObject.getString("pid"), paramJsonObject.getString("app_key")
                , paramJsonObject.getString("url"));
    }

    public boolean cancelVoice(Context context) {
        boolean result;
        // A session already at EXIT has nothing to cancel, so false is returned and no status 6
        // follows.
        if (status != VoiceStatus.EXIT) {
            status = VoiceStatus.CANCEL;
            pendingCancel = true;
            VoicePresenter.getInstance(HiApplication.context).cancel();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public void dismissVoice(Context context) {
        // Unlike cancelVoice, this runs in any status and uses stop instead of cancel; status 7 is
        // sent when onAsrExit arrives.
        status = VoiceStatus.CANCEL;
        pendingDismiss = true;
        VoicePresenter.getInstance(HiApplication.context).stop();
    }


}
