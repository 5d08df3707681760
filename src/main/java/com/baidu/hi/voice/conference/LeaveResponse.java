/*
 * Wraps a leave reply, keeping the shared response state and the type value from its header.
 */
package com.baidu.hi.voice.conference;

import com.baidu.hi.bean.response.BaseResponse;

public class LeaveResponse extends BaseResponse {

    private final int confType;

    public LeaveResponse(BaseResponse response) {
        super(response);
        xml = response.getXml();
        confType = response.getInt("type");
    }
}
