/*
 * Passes the base response and its XML through unchanged, with no parsing of its own.
 */
package com.baidu.hi.bean.response;

/**
 * 透传参数
 */
public class TopicDeleteMemberResponse extends BaseResponse {

    public TopicDeleteMemberResponse(BaseResponse response) {
        super(response);
        xml = response.getXml();
    }
}
