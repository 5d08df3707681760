/*
 * Runs Runnables either on a dedicated HandlerThread or on the main looper by wrapping each one in
 * a Message whose obj is the Runnable; both handler callbacks just run it. The UI handler exists
 * from construction, but the work handler exists only after startWorkThread. Work-side methods
 * therefore need that call first, or they use a null handler. WhatRunnable attaches a what code so
 * queued tasks can be checked or removed by code.
 */
package com.baidu.hi.voice.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public class WorkThreadHandler {
    private HandlerThread workThread;
    private Handler workHandler;
    private Handler uiHandler;

    public abstract static class WhatRunnable implements Runnable {
        final int what;

        public WhatRunnable(int what) {
            this.what = what;
        }

        boolean hasWhat() {
            // Integer.MIN_VALUE means no code, and such a task keeps the Message default what of
            // 0.
            return what != Integer.MIN_VALUE;
        }
    }

    WorkThreadHandler() {
        //创建主线程Handler
        initUiHandler();
    }

    void startWorkThread() {
        workThread = new HandlerThread("CustomWorkThread");
        workThread.start();
        workHandler = new Handler(workThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                ((Runnable) msg.obj).run();
                return true;
            }
        });
    }

    private void initUiHandler() {
        uiHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                ((Runnable) msg.obj).run();
                return true;
            }
        });
    }

    public void sendTask(WhatRunnable runnable, long delay) {
        Message task = Message.obtain();
        task.obj = runnable;
        if (runnable.hasWhat()) {
            task.what = runnable.what;
        }
        // Tasks from post, postDelayed and postAtTime also keep what 0, so removeMessages(0)
        // cancels them too.
        workHandler.sendMessageDelayed(task, delay);
    }

    public void post(Runnable runnable) {
        postDelayed(runnable, 0);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        Message task = Message.obtain();
        task.obj = runnable;
        workHandler.sendMessageDelayed(task, delayMillis);
    }

    /**
     * uptimeMillis is on the SystemClock.uptimeMillis clock, the base Handler.sendMessageAtTime
     * uses.
     */
    public void postAtTime(Runnable runnable, long uptimeMillis) {
        Message task = Message.obtain();
        task.obj = runnable;
        workHandler.sendMessageAtTime(task, uptimeMillis);
    }

    public void runUiThread(Runnable action) {
        postToUiDelayed(action, 0);
    }

    private void postToUiDelayed(Runnable action, long delayTime) {
        Message task = Message.obtain();
        task.obj = action;
        uiHandler.sendMessageDelayed(task, delayTime);
    }

    /**
     * HandlerThread.quit stops the looper and drops messages not yet delivered. The handler fields
     * are kept, and the UI handler is unaffected.
     */
    void release() {
        if (workThread != null) {
            workThread.quit();
        }
    }

    public void removeUiMessages(int what) {
        uiHandler.removeMessages(what);
    }

    public void removeMessages(int what) {
        // The hasMessages check means removal is attempted only when a matching message is queued.
        if (workHandler.hasMessages(what)) {
            workHandler.removeMessages(what);
        }
    }

    public boolean hasMessages(int what) {
        return workHandler.hasMessages(what);
    }
}
