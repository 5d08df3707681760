/*
 * Broadcasts a fixed UI event id through UIEvent; the message itself is not used.
 */
package com.baidu.hi.common.chat.action;

import com.baidu.hi.utils.UIEvent;

/**
 * 发送界面事件
 */
public class EventTriggerAction implements ChatClickAction {


    @Override
    public void onClick() {
        UIEvent.getInstance().send(655456);
    }
}
