/*
 * Adds the submodule names under the appnative namespace. Each native module returns APPNATIVE
 * followed by one of these strings from getMultiModule, so a page reaches it as, for example,
 * appnative.input.showInputBar. The interface is package-private, so only classes in this package
 * use these keys.
 */
package com.baidu.hi.webapp.core.webview.module.appnative;

import com.baidu.hi.webapp.core.webview.module.JsPlatform;

/**
 * appnative模块下各子熟醒
 */

 interface AppnativePlatform extends JsPlatform {

    /**
     * web容器组件
     */
    String MODULE_WEBVIEW = "webview";

    /**
     * 页面模块
     */
    String MODULE_PAGE = "page";

    /**
     * 标题
     */
    String MODULE_TITLE = "title";

    /**
     * 导航条
     */
    String MODULE_NAVIBAR = "navigationbar";

    /**
     * 菜单模块
     */
    String MODULE_MENU = "menu";

    /**
     * 业务模块
     */
    String MODULE_APP = "app";

    /**
     * alert模块
     */
    String MODULE_DIALOG = "dialog";

    /**
     * toast模块
     */
    String MODULE_TOAST = "toast";

    /**
     * poll模块
     */
    String MODULE_NOTIFY = "notify";

    /**
     * Key for the module whose one method passes shake calls on to the web support.
     */
    String MODULE_KICKER = "kicker";

    /**
     * 输入框通用模块
     */
    String MODULE_INPUT = "input";

    /**
     * 语音识别模块
     */
    String MODULE_VOICE = "asr";

    /**
     * 是logLevel模块
     */
    String MODULE_LOG = "log";

    /**
     * 富语音识别模块
     */
    String MODULE_TTS = "tts";

    /**
     * 相机、相册选择
     */
    String MODULE_PIC = "pic";

    /**
     * 二维码模块
     */
    String MODULE_QRCODE = "qrcode";

    /**
     * 震动模块
     */
    String MODULE_VIBRATOR = "vibrator";

    /**
     * 加载模块
     */
    String MODULE_LOADING = "loading";

    /**
     * 文件模块
     */
    String MODULE_FILE = "file";

    /**
     * 人脸识别模块
     */
    String MODULE_FACE = "face";

    /**
     * Key for the module that opens AR scanning and AR money views.
     */
    String MODULE_ARMONEY = "ar";
}
