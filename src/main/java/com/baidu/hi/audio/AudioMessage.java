/*
 * Bridges Java to a native audio library, loaded when the class is initialized, whose static
 * native calls open devices, record and play files and tune sound settings. Results come back
 * through three static callbacks. Recorded packets go straight to the record listener on the
 * caller's thread. End of playback and end of recording are posted as messages to handlers on the
 * main looper, which then call the play or record-stop listener on the main thread. Listeners are
 * held in static fields and replaced by the setters, so only one of each is active.
 */
package com.baidu.hi.audio;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class AudioMessage {

    static {
        // 加载音频native库
        System.loadLibrary("audiomessage-jni");
    }

    private static final int g711stereo = 9;

    private static final int g722_1c_48 = 8;

    private static final int g711 = 0;

    private static final int g723 = 1;

    private static final int g729 = 2;

    private static final int g722_1_16 = 3;

    private static final int g722_1_24 = 4;

    private static final int g722_1_32 = 5;

    private static final int g722_1c_24 = 6;

    private static final int g722_1c_32 = 7;

    private static final int g722_1c_32stereo = 11;

    private static final int g722_1_24stereo = 10;

    private static final int dataformat_original = 0;

    /**
     * Public, unlike the other format and codec constants.
     */
    public static final int dataformat_packet = 1;

    private static final int type_audioterm_onsendpacket = 1001;

    /**
     * These two codes go into msg.what on the messages posted by OnEndOfPlayWavFile and
     * OnEndOfRecordData, though neither handler reads msg.what.
     */
    private static final int type_audioterm_onendofplaywavfile = 1002;

    private static final int type_audioterm_onendofrecorddata = 1003;

    public static final String TAG = "AudioMessage";

    /**
     * Public and not final, so any caller can change the extension at runtime.
     */
    public static String FORMAT = ".hd";

    /** {@link AudioRecordListener}. */
    private static AudioRecordListener audioRecordHandler;

    /** {@link AudioPlayListener}. */
    static AudioPlayListener audioPlayHandler;

    /** {@link AudioRecordStopListener}. */
    static AudioRecordStopListener audioRecordStopHandler;

    public interface AudioRecordListener {
        void onPacket(byte[] data, int size);
    }

    public interface AudioPlayListener {
        void onStop();
    }

    /**
     * Kept apart from AudioPlayListener so each end handler has its own listener.
     */
    public interface AudioRecordStopListener {
        void onStop();
    }

    /**
     * Created lazily by getInstance behind a private constructor; SetJniEnvForCallBack is the only
     * member that needs an instance.
     */
    private static volatile AudioMessage instance = null;

    /**
     * Built at class initialization on the main looper, so handleMessage always runs on the main
     * thread whatever thread posted the message.
     */
    private static final Handler endOfPlayHandler =
            new Handler(Looper.getMainLooper()) {

                @Override
                public void handleMessage(Message msg) {
                    // The listener is read when the message is handled, not when it is posted, so
                    // one swapped or cleared in between decides what runs.
                    if (audioPlayHandler != null) {
                        audioPlayHandler.onStop();
                    }
                }

            };

    /**
     * Same pattern as endOfPlayHandler, but calls audioRecordStopHandler.
     */
    private static final Handler endOfRecordHandler =
            new Handler(Looper.getMainLooper()) {

                @Override
                public void handleMessage(Message msg) {
                    if (audioRecordStopHandler != null) {
                        audioRecordStopHandler.onStop();
                    }
                }

            };

    public static native String stringFromJNI();

    /** AudioTerm接口。 */
    public static native boolean CreateAudioTerm();

    public static native void ReleaseAudioTerm();

    public static native boolean OpenDeviceAudioTerm(int sampleRate, int channels);

    public static native boolean OpenDevicePlusAudioTerm(int sampleRate, int channels);

    public static native boolean CloseDeviceAudioTerm();

    public static native boolean OpenAudioOutAudioTerm();

    public static native boolean CloseAudioOutAudioTerm();

    public static native boolean ResetOutAudioTerm();

    public static native boolean OpenAudioInAudioTerm();

    public static native boolean CloseAudioInAudioTerm();

    public static native boolean ResetInAudioTerm();

    public static native boolean ResetAudioTerm();

    public static native boolean SetSndAudioTypeAudioTerm(int type);

    public static native boolean EnableAPMAudioTerm(boolean bEnable);

    public static native boolean EnableNSinAPMAudioTerm(boolean bEnable);

    public static native boolean EnableHPFinAPMAudioTerm(boolean bEnable);

    public static native int GetBassControlAudioTerm();

    public static native boolean SetBassControlAudioTerm(int nBass);

    public static native int GetTrebleControlAudioTerm();

    public static native boolean SetTrebleControlAudioTerm(int nTreble);

    public static native boolean StartRecordWavFileAudioTerm(String wavFile,
            int packetType);

    public static native boolean StopRecordWavFileAudioTerm();

    public static native boolean StartPlayWavFileAudioTerm(String wavFile,
            int bTime);

    public static native boolean StopPlayWavFileAudioTerm();

    // 单例模式
    public static synchronized AudioMessage getInstance() {
        // getInstance is synchronized, so two first calls racing each other still create one
        // instance.
        if (instance == null) {
            instance = new AudioMessage();
        }
        return instance;
    }

    private AudioMessage() {
    }

    public native void SetJniEnvForCallBack();

    /**
     * No hop to the main thread: the listener runs on whatever thread calls this. With no record
     * listener set, the packet is dropped.
     */
    public static void OnSendPacket(byte[] data, int size) {
        if (audioRecordHandler != null) {
            audioRecordHandler.onPacket(data, size);
        }
    }

    public static void OnEndOfPlayWavFile() {
        // Message.obtain reuses a pooled Message; sendMessage only queues it, so the listener runs
        // later on the main thread, not before this method returns.
        Message msg = Message.obtain();
        msg.what = type_audioterm_onendofplaywavfile;
        endOfPlayHandler.sendMessage(msg);
    }

    public static void OnEndOfRecordData() {
        Message msg = Message.obtain();
        msg.what = type_audioterm_onendofrecorddata;
        endOfRecordHandler.sendMessage(msg);
    }

    /**
     * Replaces any earlier listener; null stops packet delivery because OnSendPacket checks for
     * it.
     */
    public static void setAudioRecordHandler(AudioRecordListener record) {
        audioRecordHandler = record;
    }

    /**
     * Null makes endOfPlayHandler skip the stop callback for any messages still queued.
     */
    public static void setAudioPlayHandler(AudioPlayListener play) {
        audioPlayHandler = play;
    }

    /**
     * The parameter hides the field, so the assignment names the class.
     */
    public static void setAudioRecordStopHandler(AudioRecordStopListener audioRecordStopHandler) {
        AudioMessage.audioRecordStopHandler = audioRecordStopHandler;
    }

}
