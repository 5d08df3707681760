/*
 * Holds the module name the SDK version bridge module registers under.
 */
package com.baidu.hi.webapp.core.webview.module.sdk;

import com.baidu.hi.webapp.core.webview.module.JsPlatform;

interface SdkPlatform extends JsPlatform {

    String MODULE_VERSION = "version";
}
