package com.baidu.hi.bean.response;

public class PassThroughResponse2 extends BaseResponse {
    /**
     * Keeps the base fields and the raw xml; nothing is parsed.
     */
    public PassThroughResponse2(BaseResponse resp) {
        super(resp);
        this.xml = resp.getXml();
    }
}
