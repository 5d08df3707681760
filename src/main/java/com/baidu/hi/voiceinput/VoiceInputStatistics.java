package com.baidu.hi.voiceinput;

import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts what the user does with voice input in one session (actions, recognised texts with their
 * record ids, the text finally sent) and writes the session to the log.
 */
public class VoiceInputStatistics {

    private static final String TAG = "VoiceInputStatistics";

    private static volatile VoiceInputStatistics instance;

    private final List<String> actions = new ArrayList<>();

    private final List<String> results = new ArrayList<>();

    private String sentText;

    public static VoiceInputStatistics getInstance() {
        if (instance == null) {
            synchronized (VoiceInputStatistics.class) {
                if (instance == null) {
                    instance = new VoiceInputStatistics();
                }
            }
        }
        return instance;
    }

    public synchronized void resetSession() {
        actions.clear();
        results.clear();
        sentText = null;
    }

    /**
     * @param source where the panel is (0: chat input)
     * @param action 1 start, 3 edit, 4 send, ...
     * @param value  a value for the action
     */
    public synchronized void logAction(int source, int action, int value) {
        actions.add(source + ":" + action + ":" + value);
        LogUtil.D(TAG, "action " + source + ":" + action + ":" + value);
    }

    public synchronized void logResult(String text, String recordId) {
        results.add(recordId + ":" + text);
    }

    public synchronized void logSentText(String text) {
        sentText = text;
        LogUtil.D(TAG, "session actions=" + actions + " results=" + results.size() + " sent=" + (text == null ? 0 : text.length()));
    }

    public synchronized List<String> getActions() {
        return new ArrayList<>(actions);
    }

    public synchronized String getSentText() {
        return sentText;
    }
}
