// Stand-in for com.baidu.speech.EventManagerFactory of the speech SDK. The SDK's engines (wake-up,
// recognition, slot upload, event post) talk to the maker's speech service, which can't be had here:
// the managers made here answer each start with the SDK's error event (no results are made up), on
// the main thread as the SDK does.
package com.baidu.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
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
                // The SDK ends a failed recognition with asr.finish carrying the error, then asr.exit.
                post("asr.finish", errorJson());
                post("asr.exit", "{}");
            } else if ("wp.start".equals(command)) {
                post("wp.error", errorJson());
            } else if ("uploader.start".equals(command)) {
                post("uploader.finish", errorJson());
            }
            // stop, cancel, load and unload have no session to act on.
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

        private void post(final String event, final String params) {
            final List<EventListener> copy;
            synchronized (listeners) {
                copy = new ArrayList<EventListener>(listeners);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (EventListener l : copy) {
                        l.onEvent(event, params, null, 0, 0);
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
