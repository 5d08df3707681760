/*
 * Holds the module name strings that the device modules return from getMultiModule, each one
 * paired with MODULE_DEVICE.
 */
package com.baidu.hi.webapp.core.webview.module.device;

import com.baidu.hi.webapp.core.webview.module.JsPlatform;

/**
 * 功能：DevicePlatform
 */
interface DevicePlatform extends JsPlatform {

    String MODULE_DEVICE = "device";

    String MODULE_SHAKE = "shake";

    String MODULE_GEOLOCATION = "geolocation";

    String MODULE_LANGUAGE = "language";

    String MODULE_CONNECTION = "connection";
}
