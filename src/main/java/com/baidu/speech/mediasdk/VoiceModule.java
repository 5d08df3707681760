/*
 * Wraps the native RTInterphone engine for voice calls. It builds JSON configurations with
 * fastjson and passes them to Config, drives Create, Start, Stop and Release, and logs any nonzero
 * status. The constructor registers the instance as RTInterphone's static listener and
 * releaseVoiceModule clears it; while registered, engine events are logged and forwarded to an
 * optional VoiceModuleListener. initVoiceModule records the speakerphone state and calls
 * SetJniEnvForCallBack before Create. Speaker, audio mode and Bluetooth SCO routing are handled
 * separately through AudioManager in setSpeakerOn.
 */
package com.baidu.speech.mediasdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.common.Constant;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.report.VoipSdkReport;
import com.baidu.hi.voice.entities.AudioDev;
import com.baidu.hi.voice.entities.AudioFx;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.DynamicCfg;
import com.baidu.hi.voice.entities.MediaSDKConfig;
import com.baidu.hi.voice.entities.MediaSDKMuteConfig;
import com.baidu.hi.voice.entities.MediaSDKNetworkConfig;
import com.baidu.hi.voice.entities.MediaSDKRelayIdConfig;
import com.baidu.hi.voice.entities.Network;
import com.baidu.hi.voice.utils.VoipConfig;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VoiceModule implements RTInterphone.RTInterPhoneListener {
    private static final String TAG = "VoiceModule";
    /**
     * Speakerphone state captured each time initVoiceModule gets an AudioManager. It is static so
     * that getSpeakerOriginalState can read it without an instance.
     */
    private static boolean originalSpeakerState = false;

    private VoiceModuleListener mVoiceModuleListener = null;

    private final RTInterphone mRTInterphone;
    private final Context mContext;

    public VoiceModule(Context context) {
        mContext = context;
        mRTInterphone = new RTInterphone();
        mRTInterphone.setRTInterPhoneListener(this);
    }

    /**
     * Returns -1 without touching the engine when there is no AudioManager; otherwise returns
     * Create's status, 0 on success.
     */
    public int initVoiceModule() {

        LogUtil.D(TAG, "initVoiceModule");
        int rs = 0;

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            rs = -1;
            LogUtil.e(TAG, "initVoiceModule audioManager is null");
            return rs;
        }

        originalSpeakerState = audioManager.isSpeakerphoneOn();

        mRTInterphone.SetJniEnvForCallBack();

        int ret = RTInterphone.Create();
        if (ret != 0) {
            LogUtil.e(TAG, "RTInterphone.MediaSDK_Create() error: " + ret);
            rs = ret;
        }

        return rs;
    }

    public void releaseVoiceModule() {
        LogUtil.D(TAG, "releaseVoiceModule");

        int ret = RTInterphone.Release();
        if (ret != 0) {
            LogUtil.e(TAG, "RTInterphone.releaseVoiceModule() error: " + ret);
        }
        // Clearing the static listener after Release keeps later engine events from reaching this
        // object or its listener.
        mRTInterphone.setRTInterPhoneListener(null);
    }

    public int networkProbe() {
        LogUtil.D(TAG, "network probe");

        int ret = RTInterphone.NetworkProbe();
        if (ret != 0) {
            LogUtil.e(TAG, "RTInterphone.NetworkProbe() error: " + ret);
        }

        return ret;
    }

    public int initVoiceModulePayloadType(int payloadType) {
        LogUtil.D(TAG, "initVoiceModulePayloadType");
        // Built by concatenation, so payloadType 8 gives {"payload_type":8}.
        String configStr = "{\"payload_type\":" + payloadType + "}";
        int ret = RTInterphone.Config(configStr);
        if (ret != 0) {
            LogUtil.e(TAG, "RTInterphone.initVoiceModulePayloadType() error: " + ret);
        }

        return ret;
    }

    public int initVoiceModuleMediaTimeout(long time) {
        LogUtil.D(TAG, "initVoiceModuleMediaTimeout");
        // The value is divided by 1000 and truncated to an int, so 30500 becomes
        // {"media_timeout":30}.
        String configStr = "{\"media_timeout\":" + (int) (time / 1000) + "}";
        int ret = RTInterphone.Config(configStr);
        if (ret != 0) {
            LogUtil.e(TAG, "RTInterphone.initVoiceModuleMediaTimeout() error: " + ret);
        }

        return ret;
    }

    /**
     * The relay id is configured first, and if that fails Start is never reached. In relay mode
     * Start is skipped and the relay id Config result, which is 0 at that point, is returned.
     */
    public int start(boolean isRelay, int relayId) {
        LogUtil.D(TAG, "start");
        int ret = 0;

        MediaSDKRelayIdConfig mediaSDKRelayIdConfig = new MediaSDKRelayIdConfig();
        mediaSDKRelayIdConfig.setRelayId(relayId);
        ret = RTInterphone.Config(JSON.toJSONString(mediaSDKRelayIdConfig));
        if (ret != 0) {
            LogUtil.e(TAG, "RTInterphone.MediaSDK_Config() MediaSDKRelayIdConfig error: " + ret);
            return ret;
        }

        if (!isRelay) {
            // a start failure is logged and its code is returned
            int startRet = RTInterphone.Start();
            if (startRet != 0) {
                LogUtil.e(TAG, "RTInterphone.MediaSDK_Start() error: " + startRet);
                return startRet;
            }
        }

        return ret;
    }

    public void stop() {
        LogUtil.D(TAG, "stop");
        int ret = RTInterphone.Stop();
        if (ret != 0) {
            LogUtil.e(TAG, "RTInterphone.Stop() error: " + ret);
        }

    }

    private boolean isLowLatencyDevice() {
        LogUtil.D(TAG, "isLowLatencyDevice");
        // Gives false when there is no context, without querying the package manager.
        boolean isLowLatency = (mContext != null)
                && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
        return isLowLatency;
    }

    public void sendDTMF(char dtmf) {
        LogUtil.voip(TAG, "sendDTMF:" + dtmf);
        int ret = RTInterphone.SendDTMF(dtmf);
        if (ret != 0) {
            LogUtil.e(TAG, "RTInterphone.sendDTMF() error: " + ret);
        }
    }

    public int initVoiceModuleParam(long uid, int payloadType) {
        LogUtil.D(TAG, "initVoiceModuleParam");
        int ret = 0;

        MediaSDKConfig mediaSDKConfig = new MediaSDKConfig();
        AudioFx audioFx = new AudioFx();
        // The AEC stream delay is 100 on low-latency devices and 200 otherwise; setNs, setHpf and
        // setAec all get 1.
        if (isLowLatencyDevice()) {
            audioFx.setAecStreamDelay(100);
        } else {
            audioFx.setAecStreamDelay(200);
        }
        audioFx.setNs(1);
        audioFx.setHpf(1);
        audioFx.setAec(1);
        mediaSDKConfig.setAudioFx(audioFx);
        mediaSDKConfig.setUserId(uid);
        mediaSDKConfig.setPayloadType(payloadType);

        DynamicCfg dynamicCfg = new DynamicCfg();
        dynamicCfg.setUdpPingPkgMaxNum(VoipConfig.udpPingPkgMaxNum);
        dynamicCfg.setUdpPingPkgTimeoutNum(VoipConfig.udpPingPkgTimeoutMs);
        dynamicCfg.setRtpPkgMaxInterval(VoipConfig.rtpPkgMaxInterval);
        mediaSDKConfig.setDynamicCfg(dynamicCfg);

        // A failure here returns before any network configuration or unmute.
        ret = RTInterphone.Config(JSON.toJSONString(mediaSDKConfig));
        if (ret != 0) {
            LogUtil.e(TAG, "RTInterphone.MediaSDK_Config() MediaSDKConfig error: " + ret);
            return ret;
        }

        Network network = new Network();
        // A single free local UDP port picked at random by getLocalVoiceReceiverPort.
        network.setLocalPorts(Collections.singletonList(getLocalVoiceReceiverPort()));
        // RTInterphone.MEDIA_UDP_SERVER_DNS is used when Constant.MEDIA_SERVER_HOST is null.
        network.setRemoteAddr(Constant.MEDIA_SERVER_HOST == null ? RTInterphone.MEDIA_UDP_SERVER_DNS : Constant.MEDIA_SERVER_HOST);

        boolean success = false;
        // -1 means no fixed port, so the comma-separated udpPingPortList is parsed instead;
        // "8000,8001" gives [8000, 8001]. Integer.parseInt throws NumberFormatException on an
        // entry with spaces or non-digits, and this method does not catch it.
        if (Constant.MEDIA_SERVER_PORT != -1) {
            network.setRemotePorts(Collections.singletonList(Constant.MEDIA_SERVER_PORT));
        } else {
            List<Integer> remotePortInts = new ArrayList<>();

            for (String port : VoipConfig.udpPingPortList.split(",")) {
                remotePortInts.add(Integer.parseInt(port));
            }

            network.setRemotePorts(remotePortInts);
        }

        MediaSDKNetworkConfig mediaSDKNetworkConfig = new MediaSDKNetworkConfig(network);

        ret = RTInterphone.Config(JSON.toJSONString(mediaSDKNetworkConfig));

        if (ret != 0) {
            LogUtil.e(TAG, "RTInterphone.MediaSDK_Config() MediaSDKNetworkConfig error: " + ret + " getIpByDNS remoteIp:"
                    + network.getRemoteAddr());

            // try again to media-server ip list
            for (String ip : VoipConfig.mediaServerIpList.split(",")) {
                // The same config object is changed in place, so each retry keeps the ports and
                // swaps only the address. Entries are tried in list order, and the loop stops at
                // the first status of 0.
                mediaSDKNetworkConfig.getNetwork().setRemoteAddr(ip);

                ret = RTInterphone.Config(JSON.toJSONString(mediaSDKNetworkConfig));

                if (ret == 0) {
                    success = true;
                    break;
                } else {
                    success = false;
                }

                LogUtil.e(TAG, "RTInterphone.MediaSDK_Config() MediaSDKNetworkConfig error: " + ret + " default remoteIp:" + ip);
            }
        } else {
            success = true;
        }

        // Unmute is sent only after a network Config succeeds. The returned ret is that success or
        // the last failure code from the retries.
        if (success) {
            setMute(false);
        }

        return ret;
    }

    public void setVoiceModuleListener(VoiceModuleListener voiceModuleListener) {
        LogUtil.D(TAG, "registerVoiceModuleListener");

        mVoiceModuleListener = voiceModuleListener;
    }

    public void setMute(boolean isMute) {
        // The mute flag is sent as 1 or 0 through Config; a failure is only logged, not returned.
        AudioDev audioDev = new AudioDev();
        audioDev.setMute(isMute ? 1 : 0);
        MediaSDKMuteConfig mediaSDKMuteConfig = new MediaSDKMuteConfig(audioDev);
        int ret = RTInterphone.Config(JSON.toJSONString(mediaSDKMuteConfig));
        if (ret != 0) {
            LogUtil.e(TAG, "RTInterphone.MediaSDK_Config() MediaSDKMuteConfig error" + ret);
        }
    }

    public int setSpeakerOn(ConferenceCall call, boolean isSpeakerOn) {
        LogUtil.voip(TAG, "setSpeakerOn:" + isSpeakerOn);
        // rs is never reassigned, so the method returns 0 on every path, including when
        // AudioManager is missing.
        int rs = 0;
        AudioManager audioManager = (AudioManager) HiApplication
                .getInstance().getSystemService(Context.AUDIO_SERVICE);
        LogUtil.D(TAG, "band: " + Build.MODEL);
        if (audioManager == null) {
            LogUtil.voipError(TAG, "audioManager is null");
        } else {
            // An incoming call gets the ring stream and normal mode, and its speakerphone setting
            // is left as it is.
            if (call != null && call.getState() == ConferenceCall.CallState.INCOMING) {
                if (BaseActivity.getTopActivity() != null) {
                    BaseActivity.getTopActivity().setVolumeControlStream(AudioManager.STREAM_RING);
                }

                if (audioManager.getMode() != AudioManager.MODE_NORMAL) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);

                }

            } else {

                if (BaseActivity.getTopActivity() != null) {
                    BaseActivity.getTopActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                }

                // The mode is set only when it differs from the wanted one.
                if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }

                // The speaker turns on only when requested and when neither a Bluetooth nor a
                // wired headset is connected; a request made while a wired headset is plugged in
                // turns it off.
                if (isSpeakerOn
                        && !CommonUtils.isBluetoothHeadsetConnected()
                        && !CommonUtils.isHeadsetPlugged(HiApplication.getInstance())) {
                    audioManager.setSpeakerphoneOn(true);
                } else {
                    audioManager.setSpeakerphoneOn(false);
                }
            }

            try {
                // This block runs for incoming calls too. SCO starts when the call is not null and
                // not disconnected and a Bluetooth headset is connected, and it is stopped in
                // every other case, including a null call. An exception here is logged and not
                // rethrown.
                if (call != null
                        && call.getState() != ConferenceCall.CallState.DISCONNECTED
                        && CommonUtils.isBluetoothHeadsetConnected()) {

                    audioManager.startBluetoothSco();

                } else {
                    audioManager.stopBluetoothSco();

                }
            } catch (Exception e) {

                LogUtil.e(TAG, "", e);

            }

        }

        return rs;
    }

    @Override
    public void onMediaStopped(int code, String msg) {
        // msg arrives already resolved by RTInterphone from the stop code.
        LogUtil.D(TAG, "onMediaStopped" + code + ":" + msg);

        if (mVoiceModuleListener != null) {
            mVoiceModuleListener.onMediaStopped(code, msg);
        }
    }

    @Override
    public void onNetworkQualityChanged(final int level) {
        LogUtil.D(TAG, "onNetworkStatus");
        if (mVoiceModuleListener != null) {
            mVoiceModuleListener.onNetworkQualityChanged(level);
        }
    }

    public static boolean getSpeakerOriginalState() {
        return originalSpeakerState;
    }

    @Override
    public void onSpeakerChanged(int is_talking, long[] speakers) {
        LogUtil.D(TAG, "onSpeakerChanged");
        if (mVoiceModuleListener != null) {
            mVoiceModuleListener.onSpeakerChanged(is_talking, speakers);
        }
    }

    @Override
    public void onLog(char priority, String log) {
        ConferenceCall currentCall;
        // 'd' lines are only logged locally. 'e', 'i' and 'w' lines are also reported with the
        // current call's ids when a call exists, with a first report argument of 1 for
        // isDoubleConf calls and 6 otherwise. Any other priority is dropped.
        switch (priority) {
            case 'd':
                LogUtil.voipSdk("VOIP_SDK", log);
                break;

            case 'e':
                currentCall = com.baidu.hi.voice.interactor.CallHandler.getInstance().getCurrentCall();
                if (currentCall != null) {
                    new VoipSdkReport(currentCall.isDoubleConf() ? 1 : 6, currentCall.getId(),
                            currentCall.getCid(), currentCall.getRelayId(), "e", log).report();
                }

                LogUtil.voipSdkError("VOIP_SDK", log);
                break;

            case 'i':
                currentCall = com.baidu.hi.voice.interactor.CallHandler.getInstance().getCurrentCall();
                if (currentCall != null) {
                    new VoipSdkReport(currentCall.isDoubleConf() ? 1 : 6, currentCall.getId(),
                            currentCall.getCid(), currentCall.getRelayId(), "i", log).report();
                }
                LogUtil.voipSdkInfo("VOIP_SDK", log);
                break;

            case 'w':
                currentCall = com.baidu.hi.voice.interactor.CallHandler.getInstance().getCurrentCall();
                if (currentCall != null) {
                    new VoipSdkReport(currentCall.isDoubleConf() ? 1 : 6, currentCall.getId(),
                            currentCall.getCid(), currentCall.getRelayId(), "w", log).report();
                }
                LogUtil.voipSdkWarning("VOIP_SDK", log);
                break;

            default:
                break;
        }
    }

    @Override
    public void onNetworkProbeResponse(int selectedPort) {
        LogUtil.voip(TAG, "network probe OnNetworkProbeResponse:: selectedPort " + selectedPort);

        if (mVoiceModuleListener != null) {
            mVoiceModuleListener.onNetworkProbeResponse(selectedPort);
        }
    }

    private int getLocalVoiceReceiverPort() {
        int port;
        do {
            // Math.random() lies in [0, 1), so port falls in 10000–14999; 0.25 gives 11250.
            // Drawing repeats until a bind succeeds, with no limit on attempts.
            port = (int) (Math.random() * 5000) + 10000;
        } while (isUsableLocalPort(port) == false);
        LogUtil.D(TAG, "UsableLocalPort: " + port);
        return port;
    }

    private boolean isUsableLocalPort(int port) {
        boolean isUsable = true;
        try {
            // Binding and at once closing tests whether the port is free. A bind failure throws a
            // SocketException, which is an IOException, and marks the port unusable.
            DatagramSocket socket = new DatagramSocket(port);
            socket.close();
        } catch (IOException ex) {
            isUsable = false;
        }
        return isUsable;
    }

    /**
     * Set through setVoiceModuleListener; it receives every forwarded engine event except log
     * lines.
     */
    public interface VoiceModuleListener {

        void onMediaStopped(int code, String msg);

        void onNetworkQualityChanged(int networkStatus);

        void onSpeakerChanged(int is_talking, long[] speakers);

        void onNetworkProbeResponse(int selectedPort);

    }
}
