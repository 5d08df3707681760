/*
 * Carries the fields of a cancel notification: message id, uid, type, id, cid and reason, all
 * copied from the base response headers. The XML body is stored but not parsed.
 */
package com.baidu.hi.voice.conference;

import com.baidu.hi.bean.response.BaseResponse;

/**
 * 服务器对取消消息的回复.
 */
public class CancelNotify extends BaseResponse {

    public final long baseMsgId;

    public final long uid;

    public final long id;

    public final long cid;

    public final int confType;

    public final int reason;

    public CancelNotify(BaseResponse baseResponse) {
        super(baseResponse);
        this.xml = baseResponse.getXml();

        baseMsgId = baseResponse.getLong("s_basemsgid");
        uid = baseResponse.getLong("uid");
        confType = baseResponse.getInt("type");

        id = baseResponse.getLong("id");
        cid = baseResponse.getLong("cid");

        // The reason code is copied as-is. Its meaning is not interpreted here.
        reason = baseResponse.getInt("reason");
    }

}
