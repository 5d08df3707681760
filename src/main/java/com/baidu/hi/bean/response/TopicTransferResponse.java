/*
 * Wraps a base response for a transfer request, copying its XML body without parsing it.
 */
package com.baidu.hi.bean.response;

/**
 * Response with plain data.
 */
public class TopicTransferResponse extends BaseResponse {
    public TopicTransferResponse(final BaseResponse resp) {
        super(resp);

        this.xml = resp.getXml();
    }
}
