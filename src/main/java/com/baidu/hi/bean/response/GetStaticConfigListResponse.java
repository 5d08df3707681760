/*
 * Wraps a base response, keeping its start-line fields, decoded XML body and log id, and does no
 * parsing of its own.
 */
package com.baidu.hi.bean.response;

public class GetStaticConfigListResponse extends BaseResponse {

    public GetStaticConfigListResponse(BaseResponse baseResponse) {
        super(baseResponse);
        xml = baseResponse.getXml();
        this.setLogId(baseResponse.getLogId());
    }

}
