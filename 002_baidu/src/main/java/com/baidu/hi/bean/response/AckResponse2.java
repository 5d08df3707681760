package com.baidu.hi.bean.response;

public class AckResponse2 extends BaseResponse {

    /**
     * Copies the header fields, body text and log id. No parsing is done.
     */
    public AckResponse2(BaseResponse baseResponse) {
        super(baseResponse);
        xml = baseResponse.getXml();
        this.setLogId(baseResponse.getLogId());
    }

}
