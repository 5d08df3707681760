/*
 * Copies the source response's XML body as a raw string, plus its log id, and parses nothing.
 */
package com.baidu.hi.bean.response;

/**
 * 带有logid，并且Element中携带一段Raw字符串的响应包
 */
public class LogIdRawResponse extends BaseResponse {

    public LogIdRawResponse(final BaseResponse resp) {
        super(resp);

        this.xml = resp.getXml();
        setLogId(resp.getLogId());
    }
}
