/*
 * Copies message status values from the base response's named values: the two message ids, the
 * unread count, and the error text with its English form. It also keeps the XML body as it came.
 */
package com.baidu.hi.bean.response;

public class MsgStatusResponse extends BaseResponse{

    public final long msgId2;
    public final long sBaseMsgId;
    public final int unReadCount;
    public final String errorMsg;
    public final String errorMsgEn;
    public MsgStatusResponse(BaseResponse baseResponse){
        super(baseResponse);
        msgId2 = baseResponse.getLong("s_msgid2");
        sBaseMsgId = baseResponse.getLong("s_basemsgid");
        unReadCount = baseResponse.getInt("unread_count");
        errorMsg = baseResponse.getString("error_msg");
        errorMsgEn = baseResponse.getString("error_msg_en");

        this.xml = baseResponse.getXml();
    }

    @Override
    public String toString() {
        // Prints only the inherited header fields and the XML, not the status values read in the
        // constructor.
        return "[" +
                " superCommand=" + superCommand +
                ", command=" + command +
                ", type=" + type +
                ", version=" + version +
                ", seq=" + seq +
                ", contentLength=" + contentLength +
                ", contentType=" + contentType +
                ", code=" + code +
                ", xml=" + xml;
    }
}
