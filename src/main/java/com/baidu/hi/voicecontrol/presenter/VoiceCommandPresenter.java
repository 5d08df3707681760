package com.baidu.hi.voicecontrol.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.WindowManager;

import com.baidu.hi.R;
import com.baidu.hi.utils.AppStateUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voicecontrol.activities.VoiceActivity;
import com.baidu.hi.voicecontrol.c.CommandListener;
import com.baidu.hi.voicecontrol.d.VoiceCommand;
import com.baidu.hi.voicecontrol.model.OriginResult;
import com.baidu.hi.voicecontrol.parse.JsonResultParser;
import com.baidu.hi.voicecontrol.parse.ResultConverter;
import com.baidu.hi.voicecontrol.parse.VoiceDialogManager;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Single shared presenter that listens to the recognizer and drives the VoiceActivity through the
 * status values.
 */
public class VoiceCommandPresenter implements RecognitionListener {

    private static VoiceCommandPresenter presenter;
    private float soundLevel;
    private Timer timer;

    private VoiceCommandPresenter() {}

    private CommandListener callback;
    VoiceActivity activity;
    int status = 0; // 0：空闲；2：已开始识别；4：正在说话；5：说话结束

    /**
     * Handler() binds to the Looper of the constructing thread, so the first getInstance call must
     * come from a Looper thread such as the main thread.
     */
    final Handler handler = new PresenterHandler(this);

    /**
     * Marks recognition as started (2) and hides the voice button.
     */
    public void start() {
        status = 2;
        final Intent intent = new Intent();
        // 开始
        intent.putExtra("sound_start", R.raw.bdspeech_recognition_start);
        // 结束
        intent.putExtra("sound_end", R.raw.bdspeech_speech_end);
        // 成功
        intent.putExtra("sound_success", R.raw.bdspeech_recognition_success);
        // 错误
        intent.putExtra("sound_error", R.raw.bdspeech_recognition_error);
        // 取消
        intent.putExtra("sound_cancel", R.raw.bdspeech_recognition_cancel);
        // 设置识别参数
        intent.putExtra("nlu", "enable");
        activity.hideVoiceButton();
    }

    /**
     * Moves to speech ended (5) and hides the wave. The loading indicator is left as it is.
     */
    public void stop() {
        status = 5;
        activity.hideSoundWave();
    }

    /**
     * Returns to idle and zeroes the level so the wave shows silence. This is also used when the
     * app leaves the foreground.
     */
    public void cancel() {
        status = 0;
        soundLevel = 0.0f;
        activity.hideSoundWave();
        activity.stopLoading();
    }

    /**
     * The callback is stored only when both checks agree that the app is in the foreground.
     */
    public void attachCallback(String id, CommandListener callback) {
        if (!AppStateUtil.isAppBackground() && activity != null && activity.isAppOnForeground()) {
            this.callback = callback;
        }
    }

    public void onInputChanged(String message) {

    }

    private void initVoiceView() {

    }

    private void initRecognizer(Context context) {

    }

    public void onIdle() {

    }

    /**
     * Unlike cancel, this touches no views.
     */
    public void resetState() {
        soundLevel = 0.0f;
        status = 0;
    }

    /**
     * Lazily creates the shared instance on first use.
     */
    public static synchronized VoiceCommandPresenter getInstance() {
        if (presenter == null) {
            synchronized (VoiceCommandPresenter.class) {
                if (presenter == null) {
                    presenter = new VoiceCommandPresenter();
                }
            }
        }
        return presenter;
    }

    /**
     * activityContext must be a VoiceActivity or the cast throws. This must run before any method
     * that uses activity.
     */
    public void init(Context activityContext, Context context) {
        this.activity = (VoiceActivity) activityContext;
        VoiceDialogManager.getInstance().setContext(activityContext);
        initVoiceView();
        initRecognizer(context);
    }

    public void bindButtons(View parent) {
        if (parent != null) {
            parent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Any click drops the pending result timeout first.
                    cancelTimer();
                    LogUtil.i("VoiceCommandPresenter", "status:" + status);
                    switch (v.getId()) {
                        case R.id.parent:
                            activity.finish();
                            break;
                        case R.id.send:
                            cancel();
                            resetState();
                            VoiceDialogManager.getInstance().confirmYes();
                            break;
                        case R.id.cancel:
                            cancel();
                            resetState();
                            VoiceDialogManager.getInstance().confirmNo();
                            break;
                        case R.id.goto_chat:
                            cancel();
                            resetState();
                            VoiceDialogManager.getInstance().forwardToChat();
                            break;
                        case R.id.re_input:
                            cancel();
                            resetState();
                            VoiceDialogManager.getInstance().refreshInput();
                            break;
                        case R.id.soundWave:
                            // Tapping the wave cancels in states 2 and 3. While speaking (4) it
                            // only stops, so a result can still arrive. Other states ignore the
                            // tap.
                            switch (status) {
                                case 2:
                                    cancel();
                                    LogUtil.i("VoiceCommandPresenter", "等待返回结果");
                                    break;
                                case 3:
                                    cancel();
                                    LogUtil.i("VoiceCommandPresenter", "准备好了");
                                    break;
                                case 4:
                                    stop();
                                    LogUtil.i("VoiceCommandPresenter", "识别中");
                                    break;
                            }
                            break;
                        case R.id.voiceIcon:
                            // From idle, the previous dialog is cleared before restarting. In the
                            // busy states, the list is cleared only if the dialog has finished.
                            // While waiting for a result (5), a tap cancels.
                            switch (status) {
                                case 0:
                                    VoiceDialogManager.getInstance().destory();
                                    activity.hideListView();
                                    activity.clearListView();
                                    activity.showTips();
                                    start();
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                case 6:
                                    if (VoiceDialogManager.getInstance().isFinish()) {
                                        activity.hideListView();
                                        activity.clearListView();
                                        activity.showTips();
                                    }
                                    start();
                                    break;
                                case 5:
                                    cancel();
                                    break;

                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Clears the callback, the dialog, the timer and the activity reference.
     */
    public void destory() {
        this.callback = null;
        this.activity = null;
        handler.removeMessages(0);
        status = 0;
        soundLevel = 0.0f;
        VoiceDialogManager.getInstance().destory();
        cancelTimer();
    }

    /**
     * Timeout path: shows the time-out text in the list, then returns to idle.
     */
    void handleMessage(Message m) {
        activity.showListView();
        String message = activity.getString(R.string.time_out);
        VoiceDialogManager.getInstance().showMessageOrFail(1, message);
        cancel();
    }

    /**
     * The field is nulled so a repeat call does nothing and startTimer builds a fresh Timer,
     * because a cancelled Timer cannot schedule again.
     */
    void cancelTimer() {
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Exception e) {
                LogUtil.e("VoiceCommandPresenter", "destoryTimer", e);
            }
            timer = null;
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
        status = 4;
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        // Leaves recognition as soon as the app is not in the foreground. The level is still
        // updated afterwards.
        if (AppStateUtil.isAppBackground() || !activity.isAppOnForeground()) {
            cancel();
        }
        // Scales the level for the wave display, e.g. 10 dB becomes 2.0.
        soundLevel = rmsdB / 5;
    }

    public float getSoundLevel() {
        return soundLevel;
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        if (AppStateUtil.isAppBackground() || !activity.isAppOnForeground()) {
            cancel();
        }
    }

    @Override
    public void onEndOfSpeech() {
        // After speech ends, a result has 6 seconds before the time-out message. onResults and
        // onError cancel that timer.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        status = 5;
        activity.hideSoundWave();
        activity.startLoading();
        if (AppStateUtil.isAppBackground() || !activity.isAppOnForeground()) {
            cancel();
            return;
        }
        startTimer();
    }

    private void startTimer() {
        // A daemon timer thread does not keep the process alive.
        timer = new Timer(true);

        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                // Posts to the handler so the timeout UI work runs on the handler's thread, not
                // the timer thread.
                handler.sendEmptyMessage(0);
            }
        };
        timer.schedule(task, 6 * 1000);
    }

    @Override
    public void onResults(Bundle resultsBundle) {
        // Cancelling first stops the timeout from firing after a result has arrived.
        cancelTimer();
        activity.showListView();
        activity.hideSoundWave();
        activity.stopLoading();
        status = 0;
        soundLevel = 0.0f;
        String originResult = resultsBundle.getString("origin_result");
        // command is null only when origin_result is empty. The raw json_res text is attached
        // alongside the converted command.
        OriginResult origin = JsonResultParser.parseResult(originResult);
        VoiceCommand command = ResultConverter.convert(origin);
        if (command != null) {
            String jsonRes = JsonResultParser.extractJsonRes(originResult);
            command.setJsonRes(jsonRes);
            VoiceDialogManager.getInstance().executeCommand(command);
        }
    }

    @Override
    public void onError(int error) {
        cancelTimer();
        StringBuilder sb = new StringBuilder();
        activity.showListView();
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                sb.append("音频问题");
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                sb.append("其它客户端错误");
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                sb.append("权限不足");
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                String message = activity.getString(R.string.network_error_recheck);
                VoiceDialogManager.getInstance().showMessage(1, message);
                sb.append("网络问题");
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                sb.append("连接超时");
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                message = activity.getString(R.string.no_matched_result);
                VoiceDialogManager.getInstance().showMessage(1, message);
                sb.append("没有匹配的识别结果");
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                sb.append("引擎忙");
                break;
            case SpeechRecognizer.ERROR_SERVER:
                sb.append("服务端错误");
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                message = activity.getString(R.string.not_listen_clearly);
                VoiceDialogManager.getInstance().showMessageOrFail(1, message);
                sb.append("没有语音输入");
                break;
        }
        LogUtil.i("VoiceCommandPresenter", sb.toString());
        status = 0;
        soundLevel = 0.0f;
        activity.hideSoundWave();
        activity.stopLoading();
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        switch (eventType) {
            default:
                break;
        }
    }

    /**
     * Acts only while the dialog is pending. Clearing pending afterwards makes a second touch do
     * nothing.
     */
    public void selectStaff(int id) {
        if (VoiceDialogManager.getInstance().isPending()) {
            resetState();
            hideWave();
            VoiceDialogManager.getInstance().selectStaffByTouch(id);
            VoiceDialogManager.getInstance().resetPending();
        }
    }

    private void hideWave() {
        activity.hideSoundWave();
    }

    /**
     * Holds the presenter weakly so a queued message does not keep it reachable. If it has been
     * collected, the message is dropped.
     */
    private static class PresenterHandler extends Handler {
        private final WeakReference<VoiceCommandPresenter> presenterRef;

        PresenterHandler(VoiceCommandPresenter presenter) {
            this.presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            VoiceCommandPresenter presenter = presenterRef.get();
            if (presenter != null) {
                presenter.handleMessage(msg);
            }
        }
    }

    public void scrollWebView() {
        activity.scrollWebView();
    }

}
