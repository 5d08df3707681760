// Stand-in for com.baidu.speech.EventManagerFactory of the speech SDK. The SDK's engines (wake-up,
// recognition, slot upload, event post) talk to the maker's speech service, which can't be had here.
// A recognition on the microphone (infile mic...) does the SDK's local part: it records from the
// device (android.media.AudioRecord) and reports asr.ready, then the audio as it comes (asr.audio,
// when accept-audio-data); on asr.stop the recognition fails as the SDK's does without its service
// (asr.finish with the error event), then asr.exit (asr.cancel: asr.exit only). Any other start is
// answered with that error at once. No results are made up. Events come on the main thread as the
// SDK's do.
package com.baidu.speech;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EventManagerFactory {

    /** The SDK's "network unavailable" error code; its sub error for a failed connection. */
    static final int ERROR_NETWORK = 2;
    static final int SUB_ERROR_CONNECT = 2100;
    static final String ERROR_DESC = "no speech service";

    public static EventManager create(Context context, String name) {
        return create(context, name, true);
    }

    public static EventManager create(Context context, String name, boolean unused) {
        return new NoServiceEventManager(name);
    }

    static class NoServiceEventManager implements EventManager {
        private final String name;
        private final List<EventListener> listeners = new ArrayList<EventListener>();
        private final Handler handler = new Handler(Looper.getMainLooper());
        /** The recognition recording from the microphone, if one runs. */
        private volatile Thread listening;
        private volatile boolean stopped;

        NoServiceEventManager(String name) {
            this.name = name;
        }

        @Override
        public void registerListener(EventListener listener) {
            synchronized (listeners) {
                if (listener != null && !listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }

        @Override
        public void unregisterListener(EventListener listener) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }

        @Override
        public void send(String command, String params, byte[] data, int offset, int length) {
            if ("asr.start".equals(command)) {
                if (!listen(params)) {
                    // The SDK ends a failed recognition with asr.finish carrying the error, then asr.exit.
                    post("asr.finish", errorJson());
                    post("asr.exit", "{}");
                }
            } else if ("asr.stop".equals(command) || "asr.cancel".equals(command)) {
                stopped = "asr.stop".equals(command);
                Thread session = listening;
                listening = null;
                if (session != null) {
                    session.interrupt();
                }
            } else if ("wp.start".equals(command)) {
                post("wp.error", errorJson());
            } else if ("uploader.start".equals(command)) {
                post("uploader.finish", errorJson());
            }
            // load and unload have nothing to act on.
        }

        /** Starts recording from the microphone for a recognition on it; false if it can't. */
        private boolean listen(String params) {
            final JSONObject json;
            try {
                json = new JSONObject(params);
            } catch (JSONException e) {
                return false;
            }
            if (!json.optString("infile").startsWith("mic")) {
                return false;
            }
            final int sample = json.optInt("sample", 16000);
            final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, sample,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    AudioRecord.getMinBufferSize(sample, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                return false;
            }
            final boolean acceptData = json.optBoolean("accept-audio-data");
            Thread session = new Thread("asr-mic") {
                @Override
                public void run() {
                    record.startRecording();
                    post("asr.ready", "{}");
                    // 100 ms of 16-bit mono a packet, read at the pace the microphone gives it
                    byte[] packet = new byte[sample / 5];
                    long due = System.currentTimeMillis();
                    while (listening == this) {
                        int read = record.read(packet, 0, packet.length);
                        if (read > 0 && acceptData) {
                            post("asr.audio", "{}", Arrays.copyOf(packet, read));
                        }
                        due += 100;
                        try {
                            Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    record.stop();
                    record.release();
                    if (stopped) {
                        post("asr.finish", errorJson());
                    }
                    post("asr.exit", "{}");
                }
            };
            listening = session;
            session.setDaemon(true);
            session.start();
            return true;
        }

        private String errorJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("error", ERROR_NETWORK);
                json.put("sub_error", SUB_ERROR_CONNECT);
                json.put("desc", ERROR_DESC);
            } catch (JSONException e) {
                // not reached: plain values
            }
            return json.toString();
        }

        private void post(String event, String params) {
            post(event, params, null);
        }

        private void post(final String event, final String params, final byte[] data) {
            final List<EventListener> copy;
            synchronized (listeners) {
                copy = new ArrayList<EventListener>(listeners);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (EventListener l : copy) {
                        l.onEvent(event, params, data, 0, data == null ? 0 : data.length);
                    }
                }
            });
        }

        @Override
        public String toString() {
            return "EventManager(" + name + ")";
        }
    }
}
