package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.utils.LogUtil;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;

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

    public void setChatInformation(ChatInformation chatInformation) {
        this.chatInformation = chatInformation;
    }

    /**
     * Headers of the message: its type, sender and receiver (the group id for group (2) and topic
     * (6) messages, else the peer uid).
     */
    protected void setCommandHead() {
        if (chatInformation == null) {
            return;
        }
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
        return chatInformation == null ? null : chatInformation.getMsgBody();
    }

    /**
     * The picture element of a message (client to server) for the given information: its file
     * name, local path, sequence, width and height.
     */
    public String c2cToS(ChatInformation info) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "msg");
            serializer.startTag(null, "img");
            serializer.attribute(null, "n", info.getThumbnailUrl() == null ? "" : info.getThumbnailUrl());
            serializer.attribute(null, "path", info.getSharedTitle() == null ? "" : info.getSharedTitle());
            serializer.attribute(null, "seq", String.valueOf(info.getServerTime()));
            serializer.attribute(null, "w", String.valueOf(info.getDownloadState()));
            serializer.attribute(null, "h", String.valueOf(info.getPlayState()));
            serializer.endTag(null, "img");
            serializer.endTag(null, "msg");
            serializer.endDocument();
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            LogUtil.e("MsgRequestCommand", "c2cToS", e);
        }
        return writer.toString();
    }
}
