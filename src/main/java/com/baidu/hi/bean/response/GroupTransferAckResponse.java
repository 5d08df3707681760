/*
 * Copies the error_msg and error_msg_en strings from the source response into final fields, along
 * with its XML.
 */
package com.baidu.hi.bean.response;

public class GroupTransferAckResponse extends BaseResponse {
    public final String errorMsg;
    public final String errorMsgEn;

    public GroupTransferAckResponse(final BaseResponse other) {
        super(other);
        xml = other.getXml();

        errorMsg = other.getString("error_msg");
        errorMsgEn = other.getString("error_msg_en");
    }
}
