package com.baidu.hi.jsbridge;

import android.text.TextUtils;

/**
 * Process-wide settings of the JS bridge: the name of the object the bridge defines on the page's
 * window (the protocol) and the page function that is called once the object is ready. The
 * application sets both once at start; each bridge reads them when it builds its script.
 */
public final class JsBridgeConfig {

    private static final JsBridgeConfig SETTING = new JsBridgeConfig();

    private volatile String protocol = "JsBridge";

    private volatile String loadReadyMethod = "onJsBridgeReady";

    private JsBridgeConfig() {
    }

    public static JsBridgeConfig getSetting() {
        return SETTING;
    }

    /**
     * An empty name keeps the current one.
     */
    public JsBridgeConfig setProtocol(String protocol) {
        if (!TextUtils.isEmpty(protocol)) {
            this.protocol = protocol;
        }
        return this;
    }

    public JsBridgeConfig setLoadReadyMethod(String loadReadyMethod) {
        if (!TextUtils.isEmpty(loadReadyMethod)) {
            this.loadReadyMethod = loadReadyMethod;
        }
        return this;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getLoadReadyMethod() {
        return loadReadyMethod;
    }
}
