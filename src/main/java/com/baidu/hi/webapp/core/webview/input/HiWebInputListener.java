package com.baidu.hi.webapp.core.webview.input;

/**
 * The screen that hosts a page's input bar: the sent text and emotions, and where the bar's top
 * now is.
 */
public interface HiWebInputListener extends InputCallback {

    void sendInputEmotion(String inputId, String data);

    /**
     * The input bar moved; topY is the screen y of its edit area.
     */
    void onGlobalChange(String inputId, int topY);
}
