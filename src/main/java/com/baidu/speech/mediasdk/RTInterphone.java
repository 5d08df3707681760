/*
 * Declares the native media engine entry points (create, JSON configuration, start, stop, release,
 * network probe, DTMF and stream decoding) together with static callbacks that pass engine events
 * to a listener. The listener lives in a static field, so calling setRTInterPhoneListener on any
 * instance replaces the single listener used by every forwarding callback, and passing null
 * silences them. Native calls return int status codes with 0 as success. MEDIA_STOP_ERROR turns
 * the failure codes into short strings for onMediaStopped.
 */
package com.baidu.speech.mediasdk;

import android.support.annotation.CheckResult;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class RTInterphone {


    /**
     * Remote host that VoiceModule uses when no media server host is configured.
     */
    public static final String MEDIA_UDP_SERVER_DNS = "rtm.media.example";

    /**
     * Each failure code, 128–136 and 501–507, has a text entry in MEDIA_STOP_ERROR; S_OK has none.
     */
    public static final int S_OK = 0;   //no error raised
    public static final int S_CreateFailure = 129;  //instantiation failed
    public static final int S_FAIL = 128;             //fatal unknown error
    public static final int S_AudioDevFailure = 130;  //audio initialization failed
    public static final int S_InputDevFailure = 131;  //input device(microphone) initialization failed
    public static final int S_OutputDevFailure = 132;  //output device(speaker) initialization failed
    public static final int S_SocketFailure = 133; //network(socket) initialization failed
    public static final int S_InvalidCall = 134; //invalid call happened in runtime
    public static final int S_InvalidArg = 135;   //invalid argument occured in runtime
    public static final int S_InvalidConfig = 136;  // invalid config;
    public static final int S_RecvPacketTimeout = 501; //Recv packet timeout
    public static final int S_AudioRecordTimeout = 502; //Audio record timeout
    public static final int S_AudioPlayTimeout = 503; //Audio play timeout
    public static final int S_SendPacketTimeout = 504; //Send packet timeout
    public static final int S_SendPacketFailure = 505; //Send packet failed
    public static final int S_RecvPacketCorrupted = 506; //Recv packet corrupted
    public static final int S_RecvPacketUnsupported = 507; // unsupported received packet
    /**
     * Keys match the S_ codes. The map is filled once in the static block and only read
     * afterwards.
     */
    private static final Map<Integer, String> MEDIA_STOP_ERROR = new HashMap<>();
    /**
     * Shared by all instances; while it is null, events are dropped.
     */
    private static RTInterPhoneListener mRTInterPhoneListener = null;

    static {
        MEDIA_STOP_ERROR.put(128, "fail");
        MEDIA_STOP_ERROR.put(129, "create_failure");
        MEDIA_STOP_ERROR.put(130, "audio_dev_failure");
        MEDIA_STOP_ERROR.put(131, "input_dev_failure");
        MEDIA_STOP_ERROR.put(132, "output_dev_failure");
        MEDIA_STOP_ERROR.put(133, "socket_failure");
        MEDIA_STOP_ERROR.put(134, "invalid_call");
        MEDIA_STOP_ERROR.put(135, "invalid_arg");
        MEDIA_STOP_ERROR.put(136, "invalid_config");
        MEDIA_STOP_ERROR.put(501, "recv_packet_timeout");
        MEDIA_STOP_ERROR.put(502, "audio_record_timeout");
        MEDIA_STOP_ERROR.put(503, "audio_play_timeout");
        MEDIA_STOP_ERROR.put(504, "send_packet_timeout");
        MEDIA_STOP_ERROR.put(505, "send_packet_failure");
        MEDIA_STOP_ERROR.put(506, "recv_packet_corrupted");
        MEDIA_STOP_ERROR.put(507, "recv_packet_unsupported");
    }

    static public int getMediaStopError(boolean isRelay, int code) {
        // Maps a stop code to one of four results. A record or play timeout (502, 503) gives 13
        // for relay and 9 otherwise; every other code gives 12 or 8. For example, (true, 505)
        // returns 12.
        if (code == RTInterphone.S_AudioRecordTimeout
                || (code == RTInterphone.S_AudioPlayTimeout)) {

            return isRelay ? 13 : 9;

        } else {

            return isRelay ? 12 : 8;

        }

    }

    static public void OnMediaStopped(int code) {
        if (mRTInterPhoneListener != null) {
            // Codes missing from the table, such as 0, yield null, which TextUtils.isEmpty treats
            // as empty, so the listener gets "msg is empty". Code 133 gives "socket_failure".
            String msg = MEDIA_STOP_ERROR.get(code);
            mRTInterPhoneListener.onMediaStopped(code, TextUtils.isEmpty(msg) ? "msg is empty" : msg);
        }
    }

    static public void OnLog(char priority, String log) {

        // Each forwarding callback reads the static field at call time, so a cleared listener
        // stops delivery at once.
        if (mRTInterPhoneListener != null) {
            mRTInterPhoneListener.onLog(priority, log);
        }

    }

    static public void OnPacketLossRateChanged(int loss) {

    }

    static public void OnSendPacketCodecChanged(int codec) {
    }

    static public void OnRecvPacketCodecChanged(int codec) {
    }

    static public void OnRecvPacketArrived(int timestamp) {

    }

    static public void OnNetworkStatus(int network_flag) {
        if (mRTInterPhoneListener != null) {
            mRTInterPhoneListener.onNetworkQualityChanged(network_flag);
        }
    }

    static public void OnSpeakerChanged(int is_talking, long[] speakers) {
        if (mRTInterPhoneListener != null) {
            mRTInterPhoneListener.onSpeakerChanged(is_talking, speakers);
        }

    }

    public static void OnNetworkProbeResponse(int selectedPort) {
        if (mRTInterPhoneListener != null) {
            mRTInterPhoneListener.onNetworkProbeResponse(selectedPort);
        }
    }

    /**
     * The only instance-level native method; VoiceModule calls it just before Create.
     */
    public native void SetJniEnvForCallBack();

    public void setRTInterPhoneListener(RTInterPhoneListener listener) {
        mRTInterPhoneListener = listener;
    }

    public native static int Create();
    public native static int NetworkProbe();

    public native static int Release();

    public native static int Config(String configureItems);

    public native static int Start();

    public native static int Stop();

    public native static int SendDTMF(char c);

    /**
     * The annotations ask callers to use the returned status and to call this off the main thread.
     */
    @CheckResult
    @WorkerThread
    public native static int DecodeStream(String inputStream, String outputFile);

    /**
     * Implemented by VoiceModule, which logs each event and forwards all but log lines to its own
     * listener.
     */
    public interface RTInterPhoneListener {

        void onLog(char priority, String log);

        void onMediaStopped(int reason, String msg);

        void onNetworkQualityChanged(int flag);

        void onSpeakerChanged(int is_talking, long[] speakers);

        void onNetworkProbeResponse(int selectedPort);

    }
}
