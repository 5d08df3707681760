package com.baidu.hi.webapp.core.webview.input;

/**
 * Receives what the user sends from a page's input bar.
 */
public interface InputCallback {

    /**
     * The text of the input bar with the given id.
     */
    void sendInputContent(String inputId, String content);
}
