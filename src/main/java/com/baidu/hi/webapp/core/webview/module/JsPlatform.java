/*
 * Names the top-level JavaScript bridge namespaces that modules pair with their own submodule
 * names.
 */
package com.baidu.hi.webapp.core.webview.module;

public interface JsPlatform {

    /**
     * js层sdk模块
     */
    String SDK = "sdk";

    String DEVICE = "device";

    /**
     * 原生组件模块
     */
    String APPNATIVE = "appnative";

    String SERVICE = "service";

}
