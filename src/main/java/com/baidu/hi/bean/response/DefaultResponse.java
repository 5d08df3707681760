/*
 * Wraps a base response, carrying over its start-line fields, decoded XML body and log id.
 */
package com.baidu.hi.bean.response;

public class DefaultResponse extends BaseResponse {
    public DefaultResponse(final BaseResponse base) {
        super(base);
        this.xml = base.getXml();
        this.setLogId(base.getLogId());
    }
}
