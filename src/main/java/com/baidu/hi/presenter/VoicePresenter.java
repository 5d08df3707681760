package com.baidu.hi.presenter;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.baidu.hi.utils.LogUtil;
import com.baidu.speech.EventListener;
import com.baidu.speech.asr.SpeechEventManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Speech recognition for voice input and voice messages. It runs the recognizer of
 * {@link SpeechEventManager} and hands what it reports to one {@link VoiceResultListener} as codes:
 * 1001 the session ended (also when started again too soon), 1002 partial text (the confirmed part and the part still being
 * heard, split by a NUL character), 1003 final text (the text, a NUL character and the
 * recognizer's raw result), 1004 the recognizer listens (a voice message's time counts from
 * here), 1005 an error (JSON with voice_error_code and voice_error_desc), 1006 the volume (0-100,
 * as text), 1007 recorded audio (byte[]), 1008 the recognition stopped for a phone call.
 */
public class VoicePresenter implements EventListener {
    private static final String TAG = "VoicePresenter";

    public static final int CODE_EXIT = 1001;
    public static final int CODE_PARTIAL = 1002;
    public static final int CODE_FINAL = 1003;
    public static final int CODE_READY = 1004;
    public static final int CODE_ERROR = 1005;
    public static final int CODE_VOLUME = 1006;
    public static final int CODE_DATA = 1007;
    public static final int CODE_QUIT_FOR_CALL = 1008;

    /**
     * A new session started sooner than this (ms) after the last one is refused with 1001.
     */
    static final long MIN_START_INTERVAL = 300L;

    static final String SEPARATOR = String.valueOf((char) 0);

    /**
     * Receives the recognizer's reports; obj is a String, or a byte[] for 1007.
     */
    public interface VoiceResultListener {
        void onResult(int errorCode, Object obj);
    }

    private static volatile VoicePresenter instance;

    private final Context context;
    private VoiceResultListener listener;
    private boolean continuous;
    private boolean webMode;
    private boolean running;
    private long lastStartTime = -MIN_START_INTERVAL;
    /**
     * Text already confirmed in this session (continuous recognition confirms it sentence by
     * sentence).
     */
    private final StringBuilder confirmed = new StringBuilder();

    VoicePresenter(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    public static VoicePresenter getInstance(Context context) {
        if (instance == null) {
            synchronized (VoicePresenter.class) {
                if (instance == null) {
                    instance = new VoicePresenter(context);
                }
            }
        }
        return instance;
    }

    public void setListener(VoiceResultListener listener) {
        this.listener = listener;
    }

    /**
     * Continuous: the recognizer keeps listening after a sentence (final results come sentence by
     * sentence); else the session ends with the first final result.
     */
    public void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }

    /**
     * For a web page: the recorded audio isn't handed on.
     */
    public void setWebMode(boolean webMode) {
        this.webMode = webMode;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Starts listening.
     *
     * @param activity   the screen asking, or null
     * @param newSession true to start a new session; false keeps a session that already runs
     * @param appId      recognizer app id, pid, key and server address, as configured (empty: the
     *                   recognizer's own)
     */
    public void start(Activity activity, boolean newSession, String appId, String pid, String appKey, String url) {
        long now = SystemClock.elapsedRealtime();
        if (running && !newSession) {
            return;
        }
        if (now - lastStartTime < MIN_START_INTERVAL) {
            deliver(CODE_EXIT, "");
            return;
        }
        lastStartTime = now;
        if (running) {
            SpeechEventManager.exitASR();
        }
        confirmed.setLength(0);
        running = true;
        SpeechEventManager.startAsr(activity != null ? activity : context,
                buildParams(appId, pid, appKey, url), this);
    }

    JSONObject buildParams(String appId, String pid, String appKey, String url) {
        JSONObject params = new JSONObject();
        try {
            putIfSet(params, "appid", appId);
            putIfSet(params, "pid", pid);
            putIfSet(params, "key", appKey);
            putIfSet(params, "url", url);
            params.put("accept-audio-volume", true);
            params.put("accept-audio-data", !webMode);
            params.put("enable.long.speech", continuous);
        } catch (JSONException e) {
            LogUtil.e(TAG, "buildParams", e);
        }
        return params;
    }

    private static void putIfSet(JSONObject params, String key, String value) throws JSONException {
        if (!TextUtils.isEmpty(value)) {
            params.put(key, value);
        }
    }

    /**
     * Stops listening; what was heard is still recognized and reported.
     */
    public void stop() {
        if (running) {
            SpeechEventManager.stopASR();
        }
    }

    /**
     * Drops the session without a result.
     */
    public void cancel() {
        if (running) {
            SpeechEventManager.exitASR();
            running = false;
        }
    }

    /**
     * Drops the session and the listener.
     */
    public void release() {
        cancel();
        listener = null;
    }

    /**
     * A phone call took the microphone.
     */
    public void quitForCall() {
        if (running) {
            cancel();
            deliver(CODE_QUIT_FOR_CALL, "");
        }
    }

    private void deliver(int code, Object obj) {
        VoiceResultListener l = listener;
        if (l != null) {
            l.onResult(code, obj);
        }
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        if (name == null) {
            return;
        }
        switch (name) {
            case "asr.partial":
                onPartial(params);
                break;
            case "asr.volume":
                deliver(CODE_VOLUME, String.valueOf(readInt(params, "volume-percent", 0)));
                break;
            case "asr.audio":
                if (!webMode && data != null && length > 0) {
                    byte[] copy = new byte[length];
                    System.arraycopy(data, offset, copy, 0, length);
                    deliver(CODE_DATA, copy);
                }
                break;
            case "asr.ready":
                deliver(CODE_READY, "");
                break;
            case "asr.finish":
                onFinish(params);
                break;
            case "asr.exit":
                running = false;
                deliver(CODE_EXIT, "");
                break;
            default:
                break;
        }
    }

    void onPartial(String params) {
        JSONObject json = parse(params);
        if (json == null) {
            return;
        }
        String text = firstResult(json);
        String type = json.optString("result_type");
        if ("final_result".equals(type)) {
            confirmed.append(text);
            if (continuous) {
                deliver(CODE_PARTIAL, confirmed + SEPARATOR);
            } else {
                deliver(CODE_FINAL, confirmed + SEPARATOR + params);
            }
        } else {
            deliver(CODE_PARTIAL, confirmed + SEPARATOR + text);
        }
    }

    void onFinish(String params) {
        JSONObject json = parse(params);
        int error = json == null ? 0 : json.optInt("error", 0);
        if (error != 0) {
            JSONObject out = new JSONObject();
            try {
                out.put("voice_error_code", error);
                out.put("voice_error_desc", json.optString("desc", ""));
            } catch (JSONException e) {
                LogUtil.e(TAG, "onFinish", e);
            }
            deliver(CODE_ERROR, out.toString());
        } else if (continuous && confirmed.length() > 0) {
            deliver(CODE_FINAL, confirmed + SEPARATOR + (params == null ? "" : params));
        }
        if (!continuous || error != 0) {
            running = false;
        }
    }

    private static String firstResult(JSONObject json) {
        JSONArray results = json.optJSONArray("results_recognition");
        if (results != null && results.length() > 0) {
            return results.optString(0, "");
        }
        return json.optString("best_result", "");
    }

    private static int readInt(String params, String key, int fallback) {
        JSONObject json = parse(params);
        return json == null ? fallback : json.optInt(key, fallback);
    }

    private static JSONObject parse(String params) {
        if (TextUtils.isEmpty(params)) {
            return null;
        }
        try {
            return new JSONObject(params);
        } catch (JSONException e) {
            LogUtil.w(TAG, "not JSON: " + params);
            return null;
        }
    }
}
