package com.baidu.hi.bean.response;

/**
 * Response with code, error message, and the actual data.
 */
public class TopicSetInfoResponse extends BaseResponse {

    public final String errorMsg;

    public final String errorMsgEn;

    public TopicSetInfoResponse(final BaseResponse resp) {
        super(resp);

        // Both messages come from the base response's fields, not from the XML body.
        this.errorMsg = resp.getString("error_msg");
        this.errorMsgEn = resp.getString("error_msg_en");

        this.xml = resp.getXml();
    }
}
