/*
 * Wraps a base response, copying its unparsed XML body and its log id from the source.
 */
package com.baidu.hi.bean.response;

/**
 * 带有logid的返回的Body的响应包.
 */
public class LogIdBodyResponse extends BaseResponse {

    public LogIdBodyResponse(final BaseResponse resp) {
        super(resp);

        this.xml = resp.getXml();
        setLogId(resp.getLogId());
    }
}
