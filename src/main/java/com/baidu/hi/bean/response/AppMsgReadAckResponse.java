/*
 * Wraps a base response, keeping its start-line fields and decoded XML body.
 */
package com.baidu.hi.bean.response;

public class AppMsgReadAckResponse extends BaseResponse {
    public AppMsgReadAckResponse(BaseResponse base) {
        super(base);
        xml = base.getXml();
    }
}
