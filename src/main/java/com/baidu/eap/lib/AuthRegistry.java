package com.baidu.eap.lib;

import com.baidu.eap.lib.internal.EapComponentFactory;

/**
 * Entry point of the login library: initialised once with a config, then hands out the session
 * manager.
 */
public class AuthRegistry {

    private static volatile boolean initialized;

    /**
     * Only the first call takes effect (the factory ignores later configs).
     */
    public static synchronized void init(EapConfig config) {
        EapComponentFactory.getInstance().initialize(config);
        initialized = true;
    }

    public static boolean isInit() {
        return initialized;
    }

    /**
     * Null until init has run.
     */
    public static IEAPSessionManager getSessionManager() {
        return EapComponentFactory.getInstance().getSessionManager();
    }
}
