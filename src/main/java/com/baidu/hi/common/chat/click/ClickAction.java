/*
 * An action that runs at once for a chat item, with no view to bind.
 */
package com.baidu.hi.common.chat.click;

/**
 * 特定类型的消息执行动作
 */

interface ClickAction {
    void execute();
}
