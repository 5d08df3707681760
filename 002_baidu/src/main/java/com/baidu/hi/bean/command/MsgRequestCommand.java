package com.baidu.hi.bean.command;

import com.baidu.hi.entity.ChatInformation;

/**
 * Base of the message request commands of the "msg" protocol.
 */
public abstract class MsgRequestCommand extends BaseCommand2 {

    protected MsgRequestCommand(String command, String version) {
        super("msg", command, version);
    }

    /**
     * The protocol name, the first part of the command keys.
     */
    public static String getCommand() {
        return "msg";
    }

    /** the message sent */
    protected ChatInformation chatInformation;

    /** the sender's imid */
    protected String uid;

    public ChatInformation getChatInformation() {
        return chatInformation;
    }

    /**
     * Headers of the message: its type, sender and receiver (the group id for group (2) and topic
     * (6) messages, else the peer uid).
     */
    protected void setCommandHead() {
        int type = chatInformation.getMsgType();
        putHeader("type", String.valueOf(type));
        putHeader("uid", uid);
        putHeader("from", uid);
        putHeader("to", String.valueOf(chatInformation.getChatId()));
        if (type == 7) {
            markXpType();
        }
    }

    /**
     * The message body.
     */
    @Override
    protected String buildContent() {
        return chatInformation.getMsgBody();
    }
}
