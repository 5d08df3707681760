/*
 * Wraps a contact-info reply as a ChatMessage filled from the same source response, which is then
 * flagged with fromContactInfo.
 */
package com.baidu.hi.bean.response;

import com.baidu.hi.entity.ChatMessage;

public class ContactInfoResponse extends BaseResponse {
    public final ChatMessage message = new ChatMessage();

    public ContactInfoResponse(final BaseResponse other) {
        super(other);
        xml = other.getXml();
        message.parseResponse(other);
        message.fromContactInfo = true;
    }
}
