/*
 * Broadcasts a different fixed UI event id through UIEvent, ignoring the message.
 */
package com.baidu.hi.common.chat.action;

import com.baidu.hi.utils.UIEvent;

/**
 * 发送界面事件
 */
public class EventTriggerAltAction implements ChatClickAction {


    @Override
    public void onClick() {
        UIEvent.getInstance().send(655457);
    }
}
