/*
 * Copies the source's XML and log id, with no further parsing.
 */
package com.baidu.hi.bean.response;

public class LoggedTextResponse extends BaseResponse {
    public LoggedTextResponse(final BaseResponse other) {
        super(other);
        xml = other.getXml();
        setLogId(other.getLogId());
    }
}
