package com.baidu.hi.bean.response;

import com.baidu.hi.utils.LogUtil;

public class MsgRecallResponse extends BaseResponse{

    /**
     * Adds no fields to the base response; it only logs the response.
     */
    public MsgRecallResponse(BaseResponse baseResponse){
        super(baseResponse);
        LogUtil.i("MsgRecallResponse","MsgRecallResponse::response"+baseResponse);
    }

}
