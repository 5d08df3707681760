/*
 * Forwards login state changes to listeners through a lazily created singleton. The constructor is
 * the only place that adds to the private map, keying the object LoginLogic.getInstance() returns
 * by its toString(). dispatch passes the state, error type and result to that listener.
 */
package com.baidu.hi.net;

import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.push.hicore.local.LocalLoginResult;
import com.baidu.hi.push.hicore.local.LocalLoginState;

import java.util.Hashtable;

public class LoginStateDispatcher {

    private static final Hashtable<String, BaseTextItem> listeners = new Hashtable<String, BaseTextItem>();

    private LoginStateDispatcher() {

        listeners.put(LoginLogic.getInstance().toString(), LoginLogic.getInstance());
    }

    private static volatile LoginStateDispatcher instance;

    /**
     * Double-checked locking on a volatile field: the first caller builds the instance, which
     * registers the listener, and later calls return it without locking.
     */
    public static LoginStateDispatcher getInstance() {
        if (instance == null) {
            synchronized (LoginStateDispatcher.class) {
                if (instance == null) {
                    instance = new LoginStateDispatcher();
                }
            }
        }
        return instance;
    }

    public void dispatch(LocalLoginState localLoginState, long errType, LocalLoginResult localLoginResult) {

        if (listeners == null || listeners.size() == 0) {
            return;
        }
        for (BaseTextItem listener : listeners.values()) {
            if (listener != null) {
                listener.onLoginStateChanged(localLoginState, errType, localLoginResult);
            }
        }
    }
}
