/*
 * Wraps a base response and copies its XML body without parsing it.
 */
package com.baidu.hi.bean.response;

/**
 * 没有内容的响应包.
 */
public class EmptyBodyResponse extends BaseResponse {
    public EmptyBodyResponse(final BaseResponse resp) {
        super(resp);

        this.xml = resp.getXml();
    }
}
