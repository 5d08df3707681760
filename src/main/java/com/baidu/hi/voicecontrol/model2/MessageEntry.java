/*
 * A plain bean pairing a contact name with the message text; both stay null until set.
 */
package com.baidu.hi.voicecontrol.model2;

/**
 * 一条待发送的消息: the contact's name and the text.
 */
public class MessageEntry {
    private String name;
    private String content;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
