package com.baidu.hi.common.chat.action;

/**
 * An action run when a chat message menu item or button is clicked.
 */
public interface ChatClickAction {
    void onClick();
}
