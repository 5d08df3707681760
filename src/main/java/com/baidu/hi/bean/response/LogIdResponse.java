/*
 * Wraps a base response and copies only its log id, not the body.
 */
package com.baidu.hi.bean.response;

/**
 * 只有logid的响应包
 */
public class LogIdResponse extends BaseResponse {
    public LogIdResponse(final BaseResponse resp) {
        super(resp);

        setLogId(resp.getLogId());
    }
}
