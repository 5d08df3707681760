/*
 * Wraps a status reply, reading the reason and call type values from the response parameters.
 */
package com.baidu.hi.voice.conference;

import com.baidu.hi.bean.response.BaseResponse;

public class StatusResponse extends BaseResponse {
    private final int reason;
    private final int confType;

    public StatusResponse(final BaseResponse r) {
        super(r);
        xml = r.getXml();
        reason = r.getInt("reason");
        confType = r.getInt("type");
    }
}
