/*
 * Base for session managers. It wraps the app context and holds what a manager needs: config,
 * AuthService, SessionStore, broadcaster and key holder, handed to subclasses through getters.
 * Subclasses supply login, the session id and start. start is package-private, so BootThread in
 * this package can call it.
 */
package com.baidu.eap.lib.internal;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.annotation.Nullable;

import com.baidu.eap.lib.AuthException;
import com.baidu.eap.lib.EapConfig;
import com.baidu.eap.lib.IEAPSessionManager;
import com.baidu.eap.lib.SessionBroadcaster;
import com.baidu.eap.lib.crypto.key.KeyHolder;
import com.baidu.eap.lib.models.Ticket;

public abstract class BaseSessionManager extends ContextWrapper implements IEAPSessionManager {
    private EapConfig config;
    private AuthService authService;
    /**
     * Being volatile, the reference written by the constructor is visible to reads from other
     * threads, such as the boot and logout threads.
     */
    private volatile SessionStore sessionStore;
    private final SessionBroadcaster broadcaster;
    private final KeyHolder encryptionKey;

    public AuthService getAuthService() {
        return authService;
    }

    @Override
    public EapConfig getConfig() {
        return this.config;
    }

    protected SessionStore getSessionStore() {
        return this.sessionStore;
    }

    public BaseSessionManager(Context context, EapConfig config,
            AuthService authService, SessionStore sessionStore,
            SessionBroadcaster broadcaster,
            KeyHolder encryptionKey) {
        // super(context) makes this wrapper pass Context calls, such as the getPackageName call in
        // SessionManager, on to the given context.
        super(context);
        this.config = config;
        this.authService = authService;
        this.sessionStore = sessionStore;
        this.broadcaster = broadcaster;
        this.encryptionKey = encryptionKey;
    }

    public SessionBroadcaster getBroadcaster() {
        return this.broadcaster;
    }

    public abstract Boolean performLogin(Ticket ticket) throws AuthException;

    @Nullable
    public abstract String getSessionId();

    abstract void start();
}
