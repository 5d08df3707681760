/*
 * Copies only the source response's XML, with no parsing.
 */
package com.baidu.hi.bean.response;

public class  TextResponse extends BaseResponse {
    public TextResponse(final BaseResponse other) {
        super(other);
        xml = other.getXml();
    }
}
