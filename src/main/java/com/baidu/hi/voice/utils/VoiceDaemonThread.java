/*
 * Keeps one process-wide worker-thread handler for voice tasks, created lazily with double-checked
 * locking on a volatile field. startWork must run before work tasks are posted, and quit stops
 * that thread.
 */
package com.baidu.hi.voice.utils;

import com.baidu.hi.utils.LogUtil;

public class VoiceDaemonThread extends WorkThreadHandler {

    private static volatile VoiceDaemonThread instance;

    public static VoiceDaemonThread getInstance() {
        if (null == instance) {
            synchronized (VoiceDaemonThread.class) {
                if (null == instance) {
                    instance = new VoiceDaemonThread();
                }
            }
        }
        return instance;
    }

    private VoiceDaemonThread() {
        super();
    }

    public void startWork() {
        LogUtil.voip("VoiceDaemonThread", "startWork");
        startWorkThread();
    }

    public void quit() {
        release();
    }
}
