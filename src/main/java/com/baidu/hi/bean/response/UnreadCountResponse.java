/*
 * Holds an unread-message reply. Two message ids and the unread count are read from named fields
 * of the base response, with no XML parsing.
 */
package com.baidu.hi.bean.response;

/**
 * 未读消息回复.
 */
public class UnreadCountResponse extends BaseResponse {

    public final long msgId2;
    public final long sBaseMsgId;
    public final int unReadCount;

    public UnreadCountResponse(BaseResponse response) {
        super(response);
        msgId2 = response.getLong("s_msgid2");
        sBaseMsgId = response.getLong("s_basemsgid");
        unReadCount = response.getInt("unread_count");
        xml = response.getXml();
    }

    @Override
    public String toString() {
        // The output lists the inherited header fields and the raw XML, not the three fields
        // declared in this class.
        return "[ superCommand=" + superCommand + ", command=" + command + ", type=" + type + ", version=" + version
                + ", seq=" + seq + ", contentLength=" + contentLength + ", contentType=" + contentType + ", code="
                + code + ", xml=" + xml;
    }

}
