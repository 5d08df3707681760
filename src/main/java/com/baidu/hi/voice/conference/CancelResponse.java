package com.baidu.hi.voice.conference;

import com.baidu.hi.bean.response.BaseResponse;

/**
 * 服务器对取消消息的回复 (the answer to the user's own cancel; {@link CancelNotify} is the
 * notify). Only header values are read.
 */
public class CancelResponse extends BaseResponse {

    public final long id;

    public final long cid;

    public final int confType;

    public final int reason;

    public CancelResponse(BaseResponse baseResponse) {
        super(baseResponse);
        this.xml = baseResponse.getXml();

        confType = baseResponse.getInt("type");
        id = baseResponse.getLong("id");
        cid = baseResponse.getLong("cid");
        reason = baseResponse.getInt("reason");
    }
}
