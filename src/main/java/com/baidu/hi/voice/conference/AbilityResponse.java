/*
 * Wraps the reply to an ability command built from a base response and keeps its raw XML.
 */
package com.baidu.hi.voice.conference;

import com.baidu.hi.bean.response.BaseResponse;

public class AbilityResponse extends BaseResponse {
    public AbilityResponse(final BaseResponse r) {
        super(r);
        xml = r.getXml();
    }
}
