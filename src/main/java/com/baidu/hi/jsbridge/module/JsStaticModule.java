package com.baidu.hi.jsbridge.module;

/**
 * A module whose methods sit directly on the protocol object (protocol.version()).
 */
public abstract class JsStaticModule extends JsModule {
    @Override
    public final String getModuleName() {
        return "";
    }
}
