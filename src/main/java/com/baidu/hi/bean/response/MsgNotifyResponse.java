/*
 * Wraps a message notification as a ChatMessage parsed from the source response, and also carries
 * over superCommand and the XML. toString shows the message before the base-class description.
 */
package com.baidu.hi.bean.response;

import com.baidu.hi.entity.ChatMessage;

public class MsgNotifyResponse extends BaseResponse {

    public final ChatMessage message = new ChatMessage();

    public MsgNotifyResponse(final BaseResponse other) {
        super(other);
        superCommand = other.superCommand;
        xml = other.getXml();
        message.parseResponse(other);
    }

    @Override
    public String toString() {
        return "MsgNotifyResponse{"
                + "mn="
                + message
                + "} "
                + super.toString();
    }
}
