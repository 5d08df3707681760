/*
 * Static entry point that drives speech wake-up, recognition, vocabulary upload and streamed event
 * posting through event managers, one per channel ("wp", "asr", "slot", "dcs"), each created
 * lazily on first use and kept in a static field. Each start method registers the caller's
 * listener, fills defaults into the caller's parameters, serialises them and sends a start
 * command. Stop, exit and cancel methods send their command only when that manager already exists,
 * so calling them before a start does nothing. Beyond its own fields (the managers, the microphone
 * stream and sDecoder), it writes static fields of other classes, such as the IPC switch, the
 * audio start time and the HTTP settings, and these outlast the call. exitASR depends on the
 * sDecoder value left by the most recent startAsr.
 */
package com.baidu.speech.asr;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.baidu.speech.MicrophoneInputStream;
import com.baidu.speech.client.ClientManager;
import com.baidu.speech.core.BDSHttpRequestMaker;
import com.baidu.speech.utils.CommonParam;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.Util;
import com.baidu.speech.utils.Utility;
import com.baidu.speech.utils.audioproc.HPFManager;
import com.baidu.speech.utils.quic.QuicEngine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class SpeechEventManager {

    /**
     * Log tag used by every LogUtil and Log call in this class.
     */
    private static String TAG = SpeechEventManager.class.getSimpleName();

    private SpeechEventManager() {

    }
    /**
     * Decoder mode chosen by the last startAsr. Zero means only "asr.start" and "asr.cancel" are
     * sent; any other value also sends the load and unload commands for the local keyword model.
     */
    private static int sDecoder = 0;
    /**
     * Picks which pid, key and server URL startAsr fills in when the caller gives none. It is true
     * until isOnlineEnvironment(false) is called, and it affects later calls only.
     */
    private static boolean isOnlineEnvironment = true;

    public static void isOnlineEnvironment(boolean online) {
        isOnlineEnvironment = online;
    }

    /**
     * 封装了wakeup和asr的事件管理器
     */
    private static EventManager mAsrManager;

    private static EventManager mWpManager;

    private static EventManager mSlotManager;

    /**
     * Created only by startEventStreamPostSync and never cleared by release, so getEventManager
     * returns null until the first event post.
     */
    private static EventManager mEventPostManager;

    public static EventManager getEventManager() {
        return mEventPostManager;
    }

    /**
     * A null listener is ignored and creates no manager. The manager created here is the same one
     * startWakeUp reuses.
     */
    public static void registerWpListener(Context context, EventListener wpListener) {
        if (wpListener != null) {
            if (mWpManager == null) {
                mWpManager = EventManagerFactory.create(context, "wp");
            }
            mWpManager.registerListener(wpListener);
        }
    }
    /**
     * Does nothing if no wake-up manager exists yet or the listener is null.
     */
    public static void unregisterWpListener(EventListener wpListener) {
        if (mWpManager != null && wpListener != null) {
            mWpManager.unregisterListener(wpListener);
        }
    }

    /**
     * Same lazy creation as the wake-up channel. startAsr and stopASR use this manager.
     */
    public static void registerASRListener(Context context, EventListener asrListener) {
        if (asrListener != null) {
            if (mAsrManager == null) {
                mAsrManager = EventManagerFactory.create(context, "asr");
            }
            mAsrManager.registerListener(asrListener);
        }
    }
    public static void unregisterASRListener(EventListener asrListener) {
        if (mAsrManager != null && asrListener != null) {
            mAsrManager.unregisterListener(asrListener);
        }
    }


    /**
     * Shares its manager with startUpload and exitUpload.
     */
    public static void registerSlotListener(Context context, EventListener slotListener) {
        if (slotListener != null) {
            if (mSlotManager == null) {
                mSlotManager = EventManagerFactory.create(context, "slot");
            }
            mSlotManager.registerListener(slotListener);
        }
    }
    public static void unregisterSlotListener(EventListener slotListener) {
        if (mSlotManager != null && slotListener != null) {
            mSlotManager.unregisterListener(slotListener);
        }
    }


    /**
     * Drops the three channel managers so the next register or start call builds fresh ones;
     * listeners on the old managers do not carry over. The high-pass filter state is freed too,
     * and the next startAsr with "mic.enable-hpf" true calls init again.
     */
    public static void release() {
        mAsrManager = null;
        mWpManager = null;
        mSlotManager = null;
        HPFManager.getInstance().free();
    }

    private static MicrophoneInputStream mMic;

    /**
     * Opens the microphone stream only if none is open, so repeated calls reuse it. If the
     * constructor throws IOException, the trace is printed and mMic stays null.
     */
    public static void startMic() {
        LogUtil.i(TAG, "startMic");
        try {
            if (mMic == null) {
                mMic = new MicrophoneInputStream();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like startMic(), but passes the caller's audio source and 16000. The argument is ignored if
     * a stream is already open.
     */
    public static void startMic(int wpAudioSource) {
        LogUtil.i(TAG, "startMic, audioSource = " + wpAudioSource);
        try {
            if (mMic == null) {
                mMic = new MicrophoneInputStream(wpAudioSource, 16000);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * mMic is set to null even when close throws, so the next startMic always builds a new stream.
     */
    public static void closeMic() {
        LogUtil.i(TAG, "closeMic");
        if (mMic != null) {
            try {
                mMic.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mMic = null;
        }
    }

    /**
     * Wake word that startAsr uses when the parameters carry no "wpWords".
     */
    private static final String WP_WD = "小度小度";

    /**
     * Fills wake-up defaults into the caller's JSONObject in place, so a reused object keeps them.
     * It then sends "wp.start" with the whole object as JSON text.
     */
    public static void startWakeUp(Context context, JSONObject params, EventListener listener) {
        // An empty JSONObject still serialises to "{}", so this check only rejects a null params
        // or a null context.
        if (params != null && !TextUtils.isEmpty(params.toString()) && context != null) {
            // A log_level of 0 or absent is resolved from the "BDSPEECH" system log setting:
            // VERBOSE gives 6, DEBUG gives 5, otherwise it stays 0. The result is written back
            // into params so the engine receives it.
            int logLevel = params.optInt("log_level", 0);

            //若未设置日志级别，根据系统日志级别设置
            if (logLevel == 0) {
                if (Log.isLoggable("BDSPEECH", Log.VERBOSE)) {
                    logLevel = 6;
                } else if (Log.isLoggable("BDSPEECH", Log.DEBUG)) {
                    logLevel = 5;
                }
                try {
                    params.put("log_level", logLevel);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            LogUtil.setLogLevel(logLevel);
            long start = System.currentTimeMillis();
            LogUtil.v(CommonParam.TAG_TIME_TYPE_WP, "time=" + start + ", start");
            LogUtil.v(TAG, "startWakeUp params : " + params.toString());
            if (mWpManager == null) {
                mWpManager = EventManagerFactory.create(context, "wp");
            }
            mWpManager.registerListener(listener);
            // The IPC switch is static in ClientManager, so the value set here also applies to
            // later sessions. It defaults to true unless the caller passes false.
            ClientManager.enableIPC = params.optBoolean("enable_spil_ipc", true);
            LogUtil.d(TAG, "enableIPC:" + ClientManager.enableIPC);
            try {
                params.put("wakeup_start_time", String.valueOf(start));
                // With no model path given, the path defaults to the wake-up model packaged as a
                // .so file in the app's native library directory.
                if (!params.has("wakeup_dat_filepath")) {
                    String wakeupDatFilePath = context.getApplicationInfo().nativeLibraryDir;
                    String wakeupModelName = "lib_esis_wp.pkg.so";
                    String wakeupDatAbsPath = String.format("%s/%s", wakeupDatFilePath, wakeupModelName);
                    params.put("wakeup_dat_filepath", wakeupDatAbsPath);
                }

                // 实时录音的sample
                if (!params.has("sample")) {
                    params.put("sample", 16000);
                }


                // A caller-given input file resets the shared audio start time to 0. Otherwise the
                // engine reads from the "micDouble" source.
                if (params.has("infile")) {
                    CommonParam.Audio_MILS = 0L;
                } else {
                    params.put("infile", "micDouble");
                }
                // Asking for an output file also turns on "accept-audio-data".
                if (params.has("outfile")) {
                    params.put("accept-audio-data", true);
                }

                // The one-shot frame window defaults to 8 and 23 frames, and only when the caller
                // set neither value.
                if(!params.has(SpeechConstant.ONESHOT_BEGIN_FRAME)) {
                    params.put(SpeechConstant.ONESHOT_BEGIN_FRAME, 8);
                }
                if(!params.has(SpeechConstant.ONESHOT_END_FRAME)) {
                    params.put(SpeechConstant.ONESHOT_END_FRAME, 23);
                }
                if(!params.has("sockettype")) {
                    params.put("sockettype", 0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (mWpManager != null) {
                LogUtil.v(TAG, "send wp.start param : " + params.toString());
                mWpManager.send(WP_START, params.toString(), null, 0, 0);
            }
        } else {
            if (context != null) {
                Toast.makeText(context, "语音唤醒必要参数为空，启动唤醒失败！", Toast.LENGTH_LONG).show();
            } else {
                LogUtil.i(TAG, "语音唤醒必要参数为空，启动唤醒失败！");
            }
        }

    }

    /**
     * The stop timestamp is logged and sent so the engine can pair it with "wakeup_start_time".
     */
    public static void exitWakeup() {
        LogUtil.i(TAG, "exitWakeup");
        long stopTime = System.currentTimeMillis();
        LogUtil.v(CommonParam.TAG_TIME_TYPE_WP, "time=" + stopTime + ", stop");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("wakeup_stop_time", String.valueOf(stopTime));
        if (mWpManager != null) {
            mWpManager.send(WP_STOP, new JSONObject(params).toString(), null, 0, 0);
        }
    }

    /**
     * Clamps the volume to the range 0 to 3 before sending: -2 becomes 0, 5 becomes 3, and 2
     * passes unchanged. Nothing is sent before the wake-up manager exists.
     */
    public static void setWakeupVolume(int wakeupVolume) {
        LogUtil.i(TAG, "seWakeuptVolume : " + wakeupVolume);
        if(wakeupVolume < 0) {
            wakeupVolume = 0;
        } else if(wakeupVolume > 3){
            wakeupVolume = 3;
        }
        if (mWpManager != null) {
            HashMap<String, Object> param = new HashMap<String, Object>();
            param.put("kwd.volume", wakeupVolume);
            mWpManager.send("wak.kwd_volume", new JSONObject(param).toString(), null, 0, 0);
        }
    }

    /**
     * Resolves the log level, fills recognition defaults into the caller's JSONObject in place,
     * and sets shared static state (HPF, the post body, the IPC switch, the audio start time and
     * sDecoder). It then sends "asr.kws.load" when a local decoder is chosen, followed by
     * "asr.start".
     */
    public static void startAsr(final Context context, final JSONObject params,
                                final EventListener listener) {
        if (params != null && !TextUtils.isEmpty(params.toString()) && context != null) {
            Log.d(TAG, "SDK VERSION:" + SpeechEventManager.getSdkVersion());
            int asr_logLevel = params.optInt("log_level", 0);
            //若未设置日志级别，根据系统日志级别设置
            if (asr_logLevel == 0) {
                if (Log.isLoggable("BDSPEECH", Log.VERBOSE)) {
                    asr_logLevel = 6;
                } else if (Log.isLoggable("BDSPEECH", Log.DEBUG)) {
                    asr_logLevel = 5;
                }
                // Beyond the system log setting, an existing "/sdcard/bd_log" directory forces
                // level 6, but only when the caller left log_level at 0.
                String sdcard_dir = "/sdcard/bd_log";
                boolean sdcardLogLevel = Utility.checkDirExists(sdcard_dir);
                if (sdcardLogLevel) {
                    asr_logLevel = 6;
                }
                try {
                    params.put("log_level", asr_logLevel);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            LogUtil.setLogLevel(asr_logLevel);

            long start = System.currentTimeMillis();
            LogUtil.v(CommonParam.TAG_TIME_TYPE_ASR, "ASR TimeCostPeriod(START)=" + start);
            LogUtil.i(TAG, "startAsr params : " + params.toString());
            if (mAsrManager == null) {
                mAsrManager = EventManagerFactory.create(context, "asr");
            }
            mAsrManager.registerListener(listener);

            // These are read before any defaults are written. Absent values give oneshot 0, a
            // backtrack of -1 frames, the built-in wake word and a wake-up time of -1.
            int oneshot = params.optInt("wpIsOneshot", 0);
            int backtrackFrameLength = params.optInt("wpBacktrackFrameLen", -1);
            String wpWd = params.optString("wpWords",WP_WD);
            long wpTime = params.optLong("wakeupTime", -1);

            // The filter flag is set on every call, but init runs only when the flag is true.
            boolean ishpf = params.optBoolean("mic.enable-hpf", false);
            HPFManager.getInstance().setEnableHpf(ishpf);
            if(ishpf) {
                HPFManager.getInstance().init();
            }


            // totalData is cleared first, so an unreadable dcs_data leaves it null instead of
            // holding the previous request's bytes.
            String dcsData = params.optString("dcs_data", "");
            if (!TextUtils.isEmpty(dcsData)) {
                BDSHttpRequestMaker.totalData = null;
                byte[] data = BDSHttpRequestMaker.getAllData(dcsData);
                if (data != null) {
                    BDSHttpRequestMaker.totalData = data;
                }
            }
            ClientManager.enableIPC = params.optBoolean("enable_spil_ipc", true);
            LogUtil.d(TAG, "enableIPC:" + ClientManager.enableIPC);
            try {
                params.put("asr_start_time", String.valueOf(start));
                // Defaults for the online environment. Turning isOnlineEnvironment off swaps in
                // the test-environment set, and each value applies only where the caller gave
                // none.
                int pid = 771; //online
                String key = "ONLINE_APP_KEY_PLACEHOLDER";
                String url = "https://vse.example/v2";
                if (!isOnlineEnvironment) {
                    pid = 1008; //测试环境
                    key = "TEST_APP_KEY_PLACEHOLDER";
                    url = "https://audiotest.example/v2";
                }


                if (!params.has("pid")) {
                    params.put("pid", pid);
                }
                if (!params.has("key")) {
                    params.put("key", key);
                }
                if (!params.has("decoder-server.url")) {
                    params.put("decoder-server.url", url);
                }

                if (!params.has("dec-type")) {
                    params.put("dec-type", 1);
                }

                // "enable-early-return" is defaulted to true only together with the default "dnn"
                // VAD. A caller who picks their own VAD gets no early-return default.
                if (!params.has("vad")) {
                    params.put("vad", "dnn");
                    if(!params.has("enable-early-return")) {
                        params.put("enable-early-return", true);
                    }
                }
                if(!params.has("nlu")){
                    params.put("nlu", "enable");
                }

                if(!params.has("auth")) {
                    params.put("auth", false);
                }

                // Recognition reads "micLeft" by default, while wake-up defaults to "micDouble".
                if (!params.has("infile")) {
                    params.put("infile", "micLeft");
                }
                if (params.has("outfile")) {
                    params.put("accept-audio-data", true);
                }



                if(!params.has("dumi_client_id")) {
                    params.put("dumi_client_id", "dumiclientid");
                }

                // Reset on every start so a previous grammar session does not leak into this one.
                // A "grammar" key selects 1 and writes it as the decoder value unless one is
                // present.
                sDecoder = 0;
                if(params.has("grammar")) {
                    sDecoder = 1;//本地语法识别
                    if(!params.has("asr-base-file-path")) {
                        params.put("asr-base-file-path", context.getApplicationInfo().nativeLibraryDir + "/libbd_tiny_easr_normal_v1.dat.so");
                    }
                    if(!params.has(SpeechConstant.DECODER)) {
                        params.put(SpeechConstant.DECODER, sDecoder);
                    }
                }
                // An explicit decoder value overrides the grammar default. optInt returns 0 for a
                // value that is not a number, which turns the local model commands off. Any
                // nonzero decoder also gets the bundled base model path unless the caller set one.
                if(params.has(SpeechConstant.DECODER)) {
                    sDecoder = params.optInt(SpeechConstant.DECODER);
                    if(!params.has("asr-base-file-path")) {
                        params.put("asr-base-file-path", context.getApplicationInfo().nativeLibraryDir + "/libbd_tiny_easr_normal_v1.dat.so");
                    }
                }

                if (!params.has("enable_combined.tts")) {
                    params.put("enable_combined.tts", true);
                }
                // The default TTS config is a nested object stored as a JSON string, not as a
                // nested JSONObject.
                if (!params.has("enable_config.tts")) {
                    JSONObject ttsConfig = new JSONObject();
                    try {
                        ttsConfig.put("ctp", 10);
                        ttsConfig.put("lan", "zh");

                        ttsConfig.put("aue", 4);
                        ttsConfig.put("rate", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    params.put("enable_config.tts", ttsConfig.toString());
                }

                // One-shot mode means the query follows the wake word directly. The VAD and wait
                // settings below overwrite the caller's values unconditionally.
                if (oneshot == 1) {
                    //唤醒阶段一问即答场景
                    params.put("wakeup_words", wpWd);
                    params.put("wakeup_status",1);
                    params.put("is_oneshot",oneshot);
                    params.put("backtrack_time",backtrackFrameLength);
                    // Start time equals wake-up time minus backtrack frames × 20 ms minus 1200 ms.
                    // For example, wpTime 10000 with 50 frames gives 10000 − 1000 − 1200 = 7800.
                    // With the default wpTime of -1 the result is negative, so the shared audio
                    // start time is left unchanged.
                    long validWpTime = wpTime -backtrackFrameLength * 10 * 2 - 200 - 1000;
                    if (validWpTime > 0)
                        CommonParam.Audio_MILS = validWpTime;

                    params.put("vad.min-speech-duration", 200);
                    params.put(SpeechConstant.VAD_ENDPOINT_TIMEOUT,1790);
                    params.put(SpeechConstant.ASR_PARAM_KEY_MAX_WAIT_DURATION, 180);
                    params.put(SpeechConstant.ASR_PARAM_KEY_END_BACK_FRAME, 178);

                }  else {
                    //asr阶段
                    String wpMills = params.optString("mic.audio-mills", "");
                    Log.d(TAG, "audio mills:" + wpMills);
                    if (!TextUtils.isEmpty(wpMills)) {
                        CommonParam.Audio_MILS = Long.parseLong(wpMills);
                    } else {
                        // With no caller time, audio is taken as starting 150 ms before now.
                        CommonParam.Audio_MILS = System.currentTimeMillis() - 100 - 50;
                    }

                    // The wait and back-frame values are derived as timeout/10 + 1 and timeout/10.
                    // The default endpoint timeout of 690 gives exactly 70 and 69; a caller
                    // timeout of 850 gives 86 and 85. A timeout of 0 or less keeps 70 and 69.
                    params.put("vad.min-speech-duration", 40);
                    params.put(SpeechConstant.ASR_PARAM_KEY_MAX_WAIT_DURATION, 70);
                    params.put(SpeechConstant.ASR_PARAM_KEY_END_BACK_FRAME, 69);
                    if(!params.has(SpeechConstant.VAD_ENDPOINT_TIMEOUT)){
                        params.put(SpeechConstant.VAD_ENDPOINT_TIMEOUT, 690);
                    } else {
                        int vadendTimeout = params.getInt(SpeechConstant.VAD_ENDPOINT_TIMEOUT);
                        if(vadendTimeout > 0){
                            params.put(SpeechConstant.ASR_PARAM_KEY_MAX_WAIT_DURATION, vadendTimeout/10 + 1);
                            params.put(SpeechConstant.ASR_PARAM_KEY_END_BACK_FRAME, vadendTimeout/10);
                        }
                    }


                    // A server URL containing "dcs" adds a 600 ms head-silence duration. It also
                    // turns IPC off, but only when the caller did not set "enable_spil_ipc"
                    // explicitly.
                    if(params.has("decoder-server.url")){
                        String dcsURL = params.getString("decoder-server.url");
                        if(!TextUtils.isEmpty(dcsURL) && dcsURL.contains("dcs")){
                            params.put("vad.head-sil-duration", 600);
                            if(!params.has("enable_spil_ipc")) {
                                ClientManager.enableIPC = false;
                                LogUtil.d(TAG, "enableIPC:" + ClientManager.enableIPC);
                            }
                        }

                    }



                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The keyword model must be loaded before "asr.start" is sent, so the order of these
            // two sends matters. Both receive the same parameter text.
            if (mAsrManager != null) {
                LogUtil.i(TAG, "SDK VERSION: 3.5.3.110_1" + ", send asr.start param : " + params.toString());
                if(sDecoder != 0) {
                    mAsrManager.send("asr.kws.load", params.toString(), null, 0, 0);
                }
                mAsrManager.send(ASR_START, params.toString(), null, 0, 0);
            }
        } else {
            if (context != null) {
                Toast.makeText(context, "语音识别必要参数为空，启动识别失败！", Toast.LENGTH_LONG).show();
            } else {
                LogUtil.e(TAG, "语音识别必要参数为空，启动识别失败！");
            }
        }
    }

    private static byte[] getByteDataByStream(InputStream is) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len = 0;
        try {
            while (-1 != (len = is.read(buffer))) {
                baos.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] resutlData = baos.toByteArray();
        try {
            is.close();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resutlData;
    }

    /**
     * Queues a streamed event post and returns without waiting. The caller's HashMap is modified
     * in place, and the stream is stored for DcsPostEventThread to read under this call's message
     * id. A null context or listener only logs an error.
     */
    public static void startEventStreamPostSync(Context context, HashMap params, InputStream audioStream, EventListener listener) {
        if (context != null && listener != null) {
            if (params == null) {
                params = new HashMap();
            }
            if (!params.containsKey("pid")) {
                // Defaults here are strings. The default server URL is skipped when the caller
                // gave either "decoder-server.url" or "url".
                params.put("pid", "708");
            }
            if (!params.containsKey("key")) {
                params.put("key", "EVENT_POST_APP_KEY_PLACEHOLDER");
            }
            if (!params.containsKey("decoder-server.url") && !params.containsKey("url")) {
                params.put("decoder-server.url", "https://vse.example/v2");
            }

            if (!params.containsKey("dumi_client_id")) {
                params.put("dumi_client_id", "dumiclientid");
            }


            // The queue itself is the lock, so creating the shared manager, adding the event and
            // storing the stream all happen together for any consumer locking the same list. The
            // thread's listener is registered only once, when the manager is created.
            synchronized (DcsPostEventThread.mDCSEvents) {
                if (mEventPostManager == null) {
                    mEventPostManager = EventManagerFactory.create(context, "dcs", false);
                    mEventPostManager.registerListener(DcsPostEventThread.mDcsEventsListener);
                }

                // A fresh random id per call keys both the queued event and its input stream, so
                // concurrent posts do not overwrite each other's streams.
                String dcsMessageid = UUID.randomUUID().toString();
                params.put("messageId", dcsMessageid);
                LogUtil.d(TAG, "startEventPost, dcsMessageid=" + dcsMessageid);

                params.put("dcs_data", "stream");
                DcsPostEventThread.DCSEvents events = new DcsPostEventThread.DCSEvents();
                events.setParam(dcsMessageid, params, null, listener);
                DcsPostEventThread.isStream = true;
                DcsPostEventThread.mDCSEvents.add(events);
                DcsPostEventThread.mDcsInputStream.put(dcsMessageid, audioStream);
                LogUtil.d(TAG, "startEventPost, lists.size()=" + DcsPostEventThread.mDCSEvents.size());
                LogUtil.d(TAG, "startEventPost, mDcsInputStream.size()=" + DcsPostEventThread.mDcsInputStream.size());
            }
            // Called after the lock is released, so the event is already queued by the time the
            // thread instance is obtained.
            DcsPostEventThread.getInstance();
        } else {
            LogUtil.e(TAG, "context or listener为空，EventPost启动失败！");
        }
    }

    /**
     * Only logs an error if no post was ever started.
     */
    public static void cancelEventPost() {
        if (mEventPostManager == null) {
            LogUtil.e(TAG, "mEventPostManager为空，EventPost取消失败！");
        } else {
            mEventPostManager.send("eventpost.cancel", "", null, 0, 0);
        }

    }

    /**
     * Clears the shared post-thread state in DcsPostEventThread. mEventPostManager is kept and
     * reused by the next post.
     */
    public static void destoryEventPost() {
        DcsPostEventThread.reset();
    }

    /**
     *  取消自定义词库上传
     */
    private static final String SLOT_CANCEL = "uploader.cancel";

    /**
     * Defaults the upload name, pid and URL when absent, then sends "uploader.start" on the slot
     * manager. As with the other start methods, the caller's JSONObject is modified in place.
     */
    public static void startUpload(Context context, JSONObject params, EventListener listener) {
        if (params != null && !TextUtils.isEmpty(params.toString()) && context != null) {
            LogUtil.i(TAG, "startWakeUp params : " + params.toString());
            if (mSlotManager == null) {
                mSlotManager = EventManagerFactory.create(context, "slot");
            }
            mSlotManager.registerListener(listener);
            try {
                if (!params.has("name")) {
                    params.put("name", "contacts");
                }
                if (!params.has("pid")) {
                    params.put("pid", "400");
                }
                if (!params.has("url")) {
                    params.put("url", "https://upl.example/words/add");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (mSlotManager != null) {
                LogUtil.i(TAG, "send uploader.start param : " + params.toString());
                mSlotManager.send(SPEECH_UPLOADER_START, params.toString(), null, 0, 0);
            }
        } else {
            if (context != null) {
                Toast.makeText(context, "语音通讯录上传必要参数为空，启动失败！", Toast.LENGTH_LONG).show();
            } else {
                LogUtil.e(TAG, "语音通讯录上传必要参数为空，启动失败！");
            }

        }
    }

    /**
     * Sends the cancel command with null parameters, unlike stopASR, which sends a timestamp.
     */
    public static void exitUpload() {
        LogUtil.i(TAG, "exitUpload");
        if (mSlotManager != null) {
            mSlotManager.send(SLOT_CANCEL, null, null, 0, 0);
        }
    }

    /**
     * Both timeouts are set as static values in BDSHttpRequestMaker, so they apply to every later
     * request.
     */
    public static void setHttpConnectTimeout(int connectTimeout) {
        BDSHttpRequestMaker.setConnectTimeout(connectTimeout);
    }

    public static void setHttpReadTimeout(int ioTimeout) {
        BDSHttpRequestMaker.setTimeoutDuration(ioTimeout);
    }

    /**
     * "asr.stop" sends a stop timestamp, whereas exitASR sends "asr.cancel".
     */
    public static void stopASR() {
        LogUtil.i(TAG, "stopASR");
        long stopTime = System.currentTimeMillis();
        LogUtil.v(CommonParam.TAG_TIME_TYPE_ASR, "time=" + stopTime + ", stop");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("asr_stop_time", String.valueOf(stopTime));
        if (mAsrManager != null) {
            mAsrManager.send("asr.stop", new JSONObject(params).toString(), null, 0, 0);
        }
    }

    /**
     * The keyword unload follows the cancel only when the last startAsr chose a nonzero decoder.
     */
    public static void exitASR() {
        LogUtil.i(TAG, "exitASR");
        if (mAsrManager != null){
            mAsrManager.send("asr.cancel", null, null, 0, 0);
            if(sDecoder != 0) {
                mAsrManager.send("asr.kws.unload", null, null, 0, 0);
            }
        }
    }

    public static void mkDir() {
        Util.mkDir();
    }

    /**
     * A null or empty map is ignored, so the previous headers stay in force. A non-empty map is
     * stored by reference, not copied.
     */
    public static void setPostEventHeader(Map<String, String> postEventHeader) {
        if (postEventHeader == null) {
            return;
        }
        if (postEventHeader.size() == 0) {
            return;
        }
        BDSHttpRequestMaker.postEventHeaders = postEventHeader;
    }

    /**
     * These QuicEngine settings are static, so they affect every later request.
     */
    public static void setEnableQuic(boolean enable) {
        Log.i(TAG, "setEnableQuic : " + enable);
        QuicEngine.useQuic = enable;
    }

    /**
     * An empty or null host is ignored, and the previous pre-connect host is kept.
     */
    public static void setPreConnectHost(String uri) {
        Log.i(TAG, "setPreConnectHost" + uri);

        if (!TextUtils.isEmpty(uri)) {
            QuicEngine.setPreConnectHost(uri);
        }
    }

    public static void useExternalTurbonetEngine(boolean useExternal) {
        Log.i(TAG, "useExternalTurbonetEngine : " + useExternal);
        QuicEngine.USE_EXTERNAL_ENGINE = useExternal;
    }

    public static void setTurbonetEngine(Object engine) {
        Log.i(TAG, "setTurbonetEngine");
        QuicEngine.getInstance().setTurbonetEngine(engine);
    }

    public static HashMap getTurbonetParams() {
        Log.i(TAG, "getTurbonetParams");
        return QuicEngine.getTurbonetParams();
    }

    public static String getSdkVersion() {
        return "3.5.3.110_1";
    }

    private static final String WP_START = "wp.start";

    private static final String WP_STOP = "wp.stop";

    private static final String ASR_START = "asr.start";

    private static final String SPEECH_UPLOADER_START = "uploader.start";

    /**
     * Returns false without copying when either path is empty. Otherwise the result comes from
     * Util.CheckMD5AndCopyFile.
     */
    public static boolean initModelFile(String souceFilePath, String targetFilePath) {
        Log.i(TAG, "copyFile souceFilePath : " + souceFilePath + " targetFilePath : " + targetFilePath);
        boolean ret = false;
        if (!TextUtils.isEmpty(souceFilePath) && !TextUtils.isEmpty(targetFilePath)) {
            ret = Util.CheckMD5AndCopyFile(souceFilePath, targetFilePath);
        } else {
            Log.w(TAG, "souceFilePath or targetFilePath is null");
        }
        return ret;
    }
}
