/*
 * Process-wide registry that sends one message to every registered Handler. getInstance creates
 * the single instance lazily using double-checked locking on a volatile field. Registration,
 * removal and dispatch are synchronized on that instance, so the list cannot change while a
 * dispatch walks it. dispatchWhat and dispatchWhatWithData are shortcuts that pass zero args and a
 * null obj.
 */
package com.baidu.hi.apssdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class HandlerRegistry {

    /**
     * handlers list
     */
    private List<Handler> handlers = null;

    /**
     * singleton instance
     */
    private static volatile HandlerRegistry instance = null;

    /**
     * constructor functions
     */
    private HandlerRegistry() {
        handlers = new ArrayList<Handler>();
    }

    /**
     * get instance
     *
     * @return instance
     */
    public static HandlerRegistry getInstance() {
        // The first, unlocked check skips locking once the instance exists; the second check
        // inside the lock stops two threads from each creating one.
        if (instance == null) {
            synchronized (HandlerRegistry.class) {
                if (instance == null) {
                    instance = new HandlerRegistry();
                }
            }
        }
        return instance;
    }

    /**
     * dispatch messages to every registered handler
     */
    public synchronized void dispatchMessage(int what, int arg1, int arg2, Object obj, Bundle data) {
        // With no handlers registered, dispatching does nothing.
        if (handlers == null || handlers.isEmpty()) {

            return;
        }
        Message m;
        for (Handler h : handlers) {
            // Each handler needs its own Message from the pool, because one Message cannot be
            // queued on several handlers.
            m = Message.obtain();
            m.what = what;
            m.arg1 = arg1;
            m.arg2 = arg2;
            m.obj = obj;
            m.setData(data);
            h.sendMessage(m);
        }
    }

    /**
     * register handler
     */
    public synchronized void registerHandler(Handler handler) {
        // Nulls are ignored so that dispatch never calls sendMessage on null.
        if (handler == null) {

            return;
        }
        handlers.add(handler);
    }

    public void dispatchWhatWithData(int what, Bundle ext) {
        dispatchMessage(what, 0, 0, null, ext);

    }

    /**
     * unregister handler
     */
    public synchronized void unregisterHandler(Handler handler) {
        // Removes only the first matching entry, so a handler registered twice still receives
        // messages once.
        handlers.remove(handler);
    }

    /**
     * dispatch what
     */
    public void dispatchWhat(int what) {
        dispatchMessage(what, 0, 0, null, null);
    }
}
