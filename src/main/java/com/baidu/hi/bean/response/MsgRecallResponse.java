package com.baidu.hi.bean.response;

import com.baidu.hi.utils.LogUtil;

public class MsgRecallResponse extends BaseResponse{

    /** The body of the server's answer, as it came. */
    private final String rawXml;

    public String getRawXml() {
        return rawXml;
    }

    /**
     * Adds no fields to the base response; it only logs the response.
     */
    public MsgRecallResponse(BaseResponse baseResponse){
        super(baseResponse);
        rawXml = baseResponse.getXml();
        LogUtil.i("MsgRecallResponse","MsgRecallResponse::response"+baseResponse);
    }

}
