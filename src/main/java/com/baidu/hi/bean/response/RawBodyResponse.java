/*
 * Wraps a base response and keeps its XML body as an unparsed string.
 */
package com.baidu.hi.bean.response;

/**
 * 没有内容的响应包.
 */
public class RawBodyResponse extends BaseResponse {
    public RawBodyResponse(final BaseResponse resp) {
        super(resp);

        this.xml = resp.getXml();
    }
}
