// Stand-in for com.baidu.speech.asr.DcsPostEventThread of the speech SDK, the worker that posts
// queued events (with their audio streams) to the maker's speech service. There is no such service
// here: the worker takes each queued event, closes its audio stream and answers its listener with
// an error event; no results are made up.
package com.baidu.speech.asr;

import com.baidu.speech.EventListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DcsPostEventThread extends Thread {

    public static final List<DCSEvents> mDCSEvents = new ArrayList<DCSEvents>();
    public static final Map<String, InputStream> mDcsInputStream = new HashMap<String, InputStream>();
    public static volatile boolean isStream;

    /** Answers of the event-post manager; with no service none arrive. */
    public static final EventListener mDcsEventsListener = new EventListener() {
        @Override
        public void onEvent(String name, String params, byte[] data, int offset, int length) {
        }
    };

    private static DcsPostEventThread sInstance;

    public static class DCSEvents {
        String messageId;
        Map params;
        byte[] data;
        EventListener listener;

        public void setParam(String messageId, Map params, byte[] data, EventListener listener) {
            this.messageId = messageId;
            this.params = params;
            this.data = data;
            this.listener = listener;
        }
    }

    public static synchronized DcsPostEventThread getInstance() {
        if (sInstance == null || !sInstance.isAlive()) {
            sInstance = new DcsPostEventThread();
            sInstance.start();
        }
        return sInstance;
    }

    public static synchronized void reset() {
        synchronized (mDCSEvents) {
            mDCSEvents.clear();
            for (InputStream in : mDcsInputStream.values()) {
                closeQuietly(in);
            }
            mDcsInputStream.clear();
            isStream = false;
        }
    }

    @Override
    public void run() {
        while (true) {
            DCSEvents event;
            InputStream in;
            synchronized (mDCSEvents) {
                if (mDCSEvents.isEmpty()) {
                    return;
                }
                event = mDCSEvents.remove(0);
                in = mDcsInputStream.remove(event.messageId);
            }
            closeQuietly(in);
            if (event.listener != null) {
                JSONObject json = new JSONObject();
                try {
                    json.put("messageId", event.messageId);
                    json.put("error", 2);
                    json.put("desc", "no speech service");
                } catch (JSONException e) {
                    // not reached: plain values
                }
                event.listener.onEvent("eventpost.error", json.toString(), null, 0, 0);
            }
        }
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
