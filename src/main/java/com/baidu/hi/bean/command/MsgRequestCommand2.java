/*
 * Sends msg_request at version 1.4: it stores the chat information and uid in the parent's fields
 * and only then calls setCommandHead, so both values are set before it runs.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.entity.ChatInformation;

/**
 * msg_request指令（1.4版本）
 */
public class MsgRequestCommand2 extends MsgRequestCommand {
    public MsgRequestCommand2(String uid, ChatInformation chatInformation) {
        super("msg_request", "1.4");
        this.chatInformation = chatInformation;
        this.uid = uid;
        setCommandHead();
    }

    public static String getCommandKey() {
        return getCommand() + ":msg_request";
    }
}
