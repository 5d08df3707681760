package com.baidu.hi.bean.response;

/**
 * Response with code and XML data.
 */
public class TopicSetMsgSchemeResponse extends BaseResponse {
    public TopicSetMsgSchemeResponse(final BaseResponse resp) {
        super(resp);

        // Keeps the XML as is; nothing is parsed from it.
        this.xml = resp.getXml();
    }
}
