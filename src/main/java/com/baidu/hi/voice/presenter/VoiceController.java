/*
 * Drives a VoiceModule media session from call-state, device and network events, and forwards the
 * module's callbacks to one VoiceControllerListener. onStateChange is the main path. Probing,
 * incoming, joining, connected, redirected and active states initialise the module once through
 * initSdk, choose an audio route and start the media stream. DISCONNECTED and release stop the
 * stream, shut the probe thread and release the module. Network probing runs run() on a background
 * HandlerThread, and each onNetworkProbeResponse reposts it after 1 or 3 seconds until two probes
 * in a row succeed. A nonzero result from init, probe, start, payload or timeout setup records
 * error type 15 on the call report, shows a toast and ends the call.
 */
package com.baidu.hi.voice.presenter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.baidu.hi.R;
import com.baidu.hi.tts.TtsController;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceCall.CallState;
import com.baidu.hi.voice.entities.ConferenceInfo;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.utils.CallAudioState;
import com.baidu.hi.voice.utils.ContactInfoProvider;
import com.baidu.hi.voice.utils.RecordPermissionChecker;
import com.baidu.hi.voice.utils.VoipConfig;
import com.baidu.hi.voice.utils.VoiceUtils;
import com.baidu.speech.mediasdk.VoiceModule;

import java.util.ArrayList;
import java.util.List;

/**
 * 控制VOIPSDK的各个方法
 */
public class VoiceController implements CallListeners.CallStateListener, DeviceListeners.BluetoothPlugListener,
        DeviceListeners.HeadsetPlugListener, DeviceListeners.NetworkTypeListener,
        CallAudioState.AudioStateListener, VoiceModule.VoiceModuleListener, Runnable {

    private final Context mContext;
    private final ConferenceCall callInfo;
    /**
     * Guards initSdk so the module is initialised at most once until DISCONNECTED or release
     * clears it.
     */
    private boolean voiceModuleInited = false;
    /**
     * Set only after voiceModule.start returns 0, and passed back as start's first argument on
     * later calls. It also gates DTMF and stop.
     */
    private boolean voiceStarted = false;
    private final VoiceModule voiceModule;
    /**
     * Sliding window of the last two probe outcomes, oldest at index 0; true means the SDK
     * reported a nonzero status.
     */
    private final List<Boolean> probeResults = new ArrayList<>();
    /**
     * Last network type seen while ACTIVE; it starts at 0, so the first report of any other type
     * during ACTIVE triggers a probe.
     */
    private int networkType;
    private HandlerThread probeThread;
    private Handler handler;
    /**
     * Probe responses since the last reset; the listener hears about probes only when this is
     * even.
     */
    private int probeCount;
    /**
     * Last state handled, null at first so the first event always passes the duplicate check.
     */
    private ConferenceCall.CallState currentState = null;
    /**
     * True from run() issuing a probe until its response arrives, so a second queued run() cannot
     * start an overlapping probe.
     */
    private boolean probeRunning;
    /**
     * Zero-status responses in a row; from 5 on, the retry delay grows from 1s to 3s.
     */
    private int consecutiveFailures;
    private VoiceControllerListener callback;

    public VoiceController(Context context, ConferenceCall callInfo) {
        this.mContext = context;
        this.callInfo = callInfo;
        voiceModule = new VoiceModule(mContext);
        voiceModule.setVoiceModuleListener(this);
    }

    @SuppressLint("ObsoleteSdkInt")
    @Override
    public void onStateChange(ConferenceCall call) {
        LogUtil.voip("VoiceController", "onStateChange: " + call.getState());
        CallState state = call.getState();
        //只有状态改变或处于网络探测状态时才进行处理
        if (state == currentState && state != CallState.NETWORK_PROBING) {
            return;
        }

        currentState = state;
        if (state == CallState.NETWORK_PROBING) {
            initSdk();
            startNetworkProbe();
        } else if (state == CallState.CONNECTED) {
            initSdk();
            CallHandler callHandler = InCallPresenter.getInstance().getCallInteractor();
            // Route is picked by device: 8 while a Bluetooth headset is connected, else 1 with a
            // wired headset plugged, else 2. CONNECTED passes unmuted, while INCOMING and JOINING
            // keep the current mute state.
            int audioMode = 8;
            if (!CommonUtils.isBluetoothHeadsetConnected()) {
                audioMode = CommonUtils.isHeadsetPlugged(mContext) ? 1 : 2;
            }
            callHandler.setAudioMode(audioMode, false);
        } else if (state == CallState.INCOMING || state == CallState.JOINING) {
            initSdk();
            CallHandler callHandler = InCallPresenter.getInstance().getCallInteractor();
            int audioMode = 8;
            if (!CommonUtils.isBluetoothHeadsetConnected()) {
                audioMode = CommonUtils.isHeadsetPlugged(mContext) ? 1 : 2;
            }
            callHandler.setAudioMode(audioMode, CallAudioState.getInstance().isMuted());
        }
        // CONNECTED also matches the branch above, so it sets the audio mode first and then starts
        // media. REDIRECTED_PSTN reselects the payload type and ACTIVE applies the second media
        // timeout before start().
        if (state == CallState.REDIRECTED_PSTN || state == CallState.CONNECTED || state == CallState.ACTIVE) {
            LogUtil.voip("VoiceController", "isVoiceStart: true");
            initSdk();
            if (state == CallState.REDIRECTED_PSTN) {
                resetPayloadType();
            }
            if (state == CallState.ACTIVE) {
                resetMediaTimeout();
            }
            start();
        } else if (state == CallState.DISCONNECTED) {
            // Teardown order: stop the stream, drop queued probes and quit the probe thread, reset
            // counters, then release the module. probeRunning is cleared only when the module was
            // initialised.
            if (voiceStarted) {
                voiceModule.stop();
                voiceStarted = false;
            }

            // removeCallbacks discards delayed run() posts before quitting. On API 18+ quitSafely
            // still delivers messages already due, while quit drops everything pending.
            if (probeThread != null && probeThread.isAlive()) {
                handler.removeCallbacks(this);
                if (Build.VERSION.SDK_INT >= 18) {
                    probeThread.quitSafely();
                } else {
                    probeThread.quit();
                }
            }
            probeCount = 0;
            probeResults.clear();
            consecutiveFailures = 0;
            if (voiceModuleInited) {
                voiceModule.releaseVoiceModule();
                voiceModuleInited = false;
                probeRunning = false;
            }
        }
    }

    private void initSdk() {
        LogUtil.voip("VoiceController", "initVoiceModule");
        // Uses the stored payload type and the current member's imid as init parameters.
        if (!voiceStarted && !voiceModuleInited) {
            int payLoadType = ConferenceInfo.getPayloadType(mContext);
            LogUtil.voip("VoiceController", "active setSndAudioTypeAudioTerm: " + payLoadType);
            int init = voiceModule.initVoiceModule();
            int initParam = voiceModule.initVoiceModuleParam(ContactInfoProvider.getInstance().getCurrentMember().imid, payLoadType);
            // Either step failing ends the call; with a null callInfo the failure is only logged
            // by the SDK result and the call continues.
            if (init != 0 || initParam != 0) {
                if (callInfo != null) {
                    callInfo.getReport().setErrorType(15);
                    callInfo.getReport().setErrorMessage("sdk init error");
                    CommonUtils.showCustomToastShortRes(R.string.voip_sdk_init_error);
                    InCallPresenter.getInstance().endCall(1, false, false);
                }
            }
            voiceModuleInited = true;
        }
    }

    private void startNetworkProbe() {
        // A quit looper cannot accept new messages, so a fresh HandlerThread and Handler are built
        // whenever the previous thread has stopped.
        if (probeThread == null || !probeThread.isAlive()) {
            probeThread = new HandlerThread("VoiceController", Process.THREAD_PRIORITY_BACKGROUND);
            probeThread.start();
            handler = new Handler(probeThread.getLooper());
        }
        probeCount = 0;
        probeResults.clear();
        consecutiveFailures = 0;
        // The first probe runs at once; every later one is posted from onNetworkProbeResponse.
        handler.post(this);

    }

    @Override
    public void run() {
        LogUtil.voip("VoiceController", "networkProbe");
        // Runs on the probe thread. The flag is cleared in onNetworkProbeResponse, not here, so a
        // probe without a response blocks later runs.
        if (probeRunning) {
            return;
        }
        probeRunning = true;
        if (voiceModuleInited) {
            int networkProbe = voiceModule.networkProbe();
            if (networkProbe != 0) {
                if (callInfo != null) {
                    callInfo.getReport().setErrorType(15);
                    callInfo.getReport().setSdkErrorCode(networkProbe);
                    callInfo.getReport().setErrorMessage("networkProbe init error");
                    CommonUtils.showCustomToastShortRes(R.string.voip_sdk_init_error);
                    InCallPresenter.getInstance().endCall(1, false, false);
                }
            }
        }
    }

    private void start() {
        LogUtil.voip("VoiceController", "start");
        // Without record permission a first start returns before any audio setup; once started, a
        // restart skips the check.
        if (!voiceStarted && !RecordPermissionChecker.canRecordAudio(mContext, false)) {
            return;
        }

        InCallPresenter.getInstance().getCallInteractor().setAudioMode(CallAudioState.getInstance().getMode(),
                CallAudioState.getInstance().isMuted());
        // start() calls the listener without a null check, so setCallback must have run before any
        // state that starts media.
        callback.onMicEnabledChanged(true);
        // With relay id 0 nothing starts and voiceStarted stays false, so a later state change can
        // try again.
        if (callInfo.getRelayId() != 0) {
            int start = voiceModule.start(voiceStarted, callInfo.getRelayId());
            if (start != 0) {
                callInfo.getReport().setErrorType(15);
                callInfo.getReport().setSdkErrorCode(start);
                callInfo.getReport().setErrorMessage("sdk start error");
                CommonUtils.showCustomToastShortRes(R.string.voip_sdk_init_error);
                InCallPresenter.getInstance().endCall(1, false, false);
            } else {
                voiceStarted = true;
            }
        }
    }

    private void resetPayloadType() {
        // On PSTN redirect the payload type is chosen again with the flag true and applied to the
        // already initialised module.
        int payloadType = ConferenceInfo.selectPayloadType(mContext, true);
        LogUtil.voip("VoiceController", "onStateChange pstn reset payloadType" + payloadType);
        int init = voiceModule.initVoiceModulePayloadType(payloadType);
        if (init != 0) {
            if (callInfo != null) {
                callInfo.getReport().setErrorType(15);
                callInfo.getReport().setErrorMessage("sdk initVoiceModuleParam payload_type error");
                CommonUtils.showCustomToastShortRes(R.string.voip_sdk_init_error);
                InCallPresenter.getInstance().endCall(1, false, false);
            }
        }
    }

    private void resetMediaTimeout() {
        LogUtil.voip("VoiceController", "onStateChange reset TIMEOUT_NO_MEDIA_STREAM2");
        // Once ACTIVE, the module's no-media timeout is switched to
        // VoipConfig.clientMediaTimeout2.
        int init = voiceModule.initVoiceModuleMediaTimeout(VoipConfig.clientMediaTimeout2);
        if (init != 0) {
            if (callInfo != null) {
                callInfo.getReport().setErrorType(15);
                callInfo.getReport().setErrorMessage("sdk initVoiceModuleParam media_timeout error");
                CommonUtils.showCustomToastShortRes(R.string.voip_sdk_init_error);
                InCallPresenter.getInstance().endCall(1, false, false);
            }
        }
    }

    public void sendDTMF(char aciiCode) {
        LogUtil.voip("VoiceController", "sendDTMF");
        // Tones are dropped without notice until the stream has started.
        if (voiceStarted) {
            voiceModule.sendDTMF(aciiCode);
        }
    }

    @Override
    public void onModeChanged(int audioMode) {
        LogUtil.voip("VoiceController", "onAudioMode: " + audioMode);
        // Ignored unless the call is live. The speaker is on only for mode 4; any other mode turns
        // it off.
        if (callInfo == null || !ConferenceCall.CallState.isLive(callInfo.getState())) {
            return;
        }
        voiceModule.setSpeakerOn(callInfo, audioMode == 4);
        LogUtil.voip("VoiceController", "setSpeakerOutModeAudioTerm: " + (audioMode == 4));
    }

    @Override
    public void onHeadsetPlug(boolean isPlugged) {
        LogUtil.voip("VoiceController", "onHeadsetPlug: " + isPlugged);
        if (callInfo != null) {
            CallHandler callHandler = InCallPresenter.getInstance().getCallInteractor();
            // A wired headset routes to mode 1 with the mute state kept; unplugging falls back to
            // mode 2.
            if (isPlugged) {
                callHandler.setAudioMode(1,
                        CallAudioState.getInstance().isMuted());
            } else {
                // The toast below appears only when the previous mode was 8 and the call is not
                // INCOMING.
                final boolean preIsBluetooth = CallAudioState.getInstance().getMode()
                        == 8;
                callHandler.setAudioMode(2,
                        CallAudioState.getInstance().isMuted());
                if (preIsBluetooth && callInfo.getState() != CallState.INCOMING) {
                    CommonUtils.showCustomToastShortRes(R.string.bluetooth_disconnect);
                }
            }
        }
    }

    @Override
    public void onBluetoothPlug(boolean isPlugged) {
        LogUtil.voip("VoiceController", "onBluetoothPlug: " + isPlugged);
        if (callInfo != null) {
            CallHandler callHandler = InCallPresenter.getInstance().getCallInteractor();
            if (isPlugged) {
                callHandler.setAudioMode(8,
                        CallAudioState.getInstance().isMuted());
            } else {
                // The previous mode is read before switching to 2, because afterwards it would no
                // longer be 8 and the toast check would always fail.
                final boolean preIsBluetooth = CallAudioState.getInstance().getMode()
                        == 8;
                callHandler.setAudioMode(2,
                        CallAudioState.getInstance().isMuted());
                if (preIsBluetooth && callInfo.getState() != CallState.INCOMING) {
                    CommonUtils.showCustomToastShortRes(R.string.bluetooth_disconnect);
                }
            }
        }
    }

    @Override
    public void onMuteChanged(boolean isMute, @ConferenceMember.MuteType int muteType) {
        LogUtil.voip("VoiceController", "onMuteChanged: " + muteType);
        if (callInfo == null || !ConferenceCall.CallState.isLive(callInfo.getState())) {
            return;
        }
        // 语音播报时只处理静音,不取消静音
        if (voiceModuleInited && (!isTtsSpeaking() || ConferenceMember.isMuted(muteType))) {
            voiceModule.setMute(ConferenceMember.isMuted(muteType));
        }
    }

    @Override
    public void onNetworkTypeChanged(int networkType) {
        LogUtil.voip("VoiceController", "onNetworkTypeChanged: " + networkType);
        //网络没有改变或者 不在active状态不用重新探测
        if (this.networkType != networkType && callInfo.getState() == CallState.ACTIVE) {
            //网络类型为-100时不重新探测
            if (networkType != -100) {
                startNetworkProbe();
            }
            // The type is stored even for -100, so going from A to -100 and back to A counts as a
            // change and probes again.
            this.networkType = networkType;
        }
    }

    @Override
    public void onMediaStopped(int code, String message) {
        LogUtil.voip("VoiceController", "onMediaStopped" + code + ":" + message);
        // Forwarded unchanged; dropped when no listener is set.
        if (callback != null) {
            callback.onMediaStopped(code, message);
        }
    }

    @Override
    public void onNetworkQualityChanged(int status) {
        LogUtil.voip("VoiceController", "onNetworkStatus");
        if (callback != null) {
            callback.onNetworkQualityChanged(status);
        }
    }

    @Override
    public void onSpeakerChanged(int count, long[] speakingUids) {
        LogUtil.voip("VoiceController", "onSpeakerChanged");
        if (callback != null) {
            callback.onSpeakerChanged(count, speakingUids);
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    @Override
    public void onNetworkProbeResponse(int status) {
        // Ignores responses that arrive before any probe thread was created.
        if (handler == null || probeThread == null) {
            return;
        }
        probeRunning = false;
        probeCount++;
        // Keeps at most two entries: with [true,false], a new success becomes [false,true].
        if (probeResults.size() == 2) {
            probeResults.remove(0);
        }
        probeResults.add(status != 0);
        // A zero status counts as a failure and a nonzero one as a success.
        if (status == 0) {
            consecutiveFailures++;
        } else {
            consecutiveFailures = 0;
        }
        //连续两次探测成功,停止探测线程
        boolean isAllSuccess = isAllSuccess();
        // Two successes in a row end probing and reset the counters. probeCount is then 0, which
        // is even, so the listener below still receives the status.
        if (isAllSuccess) {
            LogUtil.voip("VoiceController", "onNetworkProbeResponse--all Success");
            handler.removeCallbacks(this);
            if (Build.VERSION.SDK_INT >= 18) {
                probeThread.quitSafely();
            } else {
                probeThread.quit();
            }
            probeCount = 0;
            probeResults.clear();
            consecutiveFailures = 0;
        } else {
            // When the oldest recorded result is a success, the next probe comes in 3s; for
            // example, a first nonzero response gives [true] and a 3s wait. Otherwise failures
            // retry every 1s, and every 3s after five zero statuses in a row.
            if (isFirstSuccess()) {
                LogUtil.voip("VoiceController", "onNetworkProbeResponse--isFirstSuccess 3s");
                handler.postDelayed(this, 3000);
            } else {
                if (isSecondSuccess()) {
                    LogUtil.voip("VoiceController", "onNetworkProbeResponse--isSecondSuccess 1s");
                    handler.postDelayed(this, 1000);
                } else {
                    //连续失败5次及以上时3秒探测一次
                    if (consecutiveFailures >= 5) {
                        LogUtil.voip("VoiceController", "onNetworkProbeResponse--all failed 3s");
                        handler.postDelayed(this, 3000);
                    } else {
                        LogUtil.voip("VoiceController", "onNetworkProbeResponse--all failed 1s");
                        handler.postDelayed(this, 1000);
                    }
                }
            }
        }
        LogUtil.voip("VoiceController", "OnNetworkProbeResponse:" + status);
        if (callback != null) {
            // Reports on every second response: the real status after two successes, else 0. For
            // example, count 2 with [true,false] reports 0.
            if (probeCount % 2 == 0) {
                callback.onNetworkProbeResponse(isAllSuccess ? status : 0);
            }
        }
    }

    /**
     * True only with two results where the older succeeded and the newer failed.
     */
    private boolean isSecondSuccess() {
        return probeResults.size() == 2 && !probeResults.get(1) && probeResults.get(0);
    }

    /**
     * Reads the oldest entry; it is called only after a result was added, so the list is never
     * empty here.
     */
    private boolean isFirstSuccess() {
        return probeResults.get(0);
    }

    private boolean isAllSuccess() {
        return probeResults.size() == 2 && probeResults.get(0) && probeResults.get(1);
    }

    /**
     * Only start() requires the listener; the other forwards tolerate null.
     */
    public void setCallback(VoiceControllerListener callback) {
        this.callback = callback;
    }

    /**
     * Performs the same teardown as DISCONNECTED, after first resetting the speaker unless TTS is
     * speaking and unmuting the module.
     */
    @SuppressLint("ObsoleteSdkInt")
    public void release() {
        if (!isTtsSpeaking()) {
            VoiceUtils.resetSpeaker(callInfo);
        }
        voiceModule.setMute(false);

        if (voiceStarted) {
            voiceModule.stop();
            voiceStarted = false;
        }

        if (probeThread != null && probeThread.isAlive()) {
            handler.removeCallbacks(this);
            if (Build.VERSION.SDK_INT >= 18) {
                probeThread.quitSafely();
            } else {
                probeThread.quit();
            }
        }
        probeCount = 0;
        probeResults.clear();
        consecutiveFailures = 0;
        if (voiceModuleInited) {
            voiceModule.releaseVoiceModule();
            voiceModuleInited = false;
            probeRunning = false;
        }
    }

    private boolean isTtsSpeaking() {
        return TtsController.getInstance().isSpeaking();
    }

    //响应VOIPSDK的各个回调
    public interface VoiceControllerListener {
        void onNetworkQualityChanged(int status);

        /**
         * Receives a status only on every second probe response, and 0 unless the last two probes
         * both succeeded.
         */
        void onNetworkProbeResponse(int status);

        void onMediaStopped(int code, String message);

        void onSpeakerChanged(int count, long[] speakingUids);

        /**
         * Called with true by start() just before the media stream starts.
         */
        void onMicEnabledChanged(boolean enabled);
    }

}
