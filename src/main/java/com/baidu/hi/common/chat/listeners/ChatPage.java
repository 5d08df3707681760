package com.baidu.hi.common.chat.listeners;

/**
 * The chat screen a forwarded message was sent from; it is closed once the forward is sent.
 */
public interface ChatPage {
    void finish();
}
