/*
 * Base for the lucky-money push responses: copies the wrapped response, its xml and its
 * s_basemsgid value, so subclasses can stamp that id onto the notice they parse.
 */
package com.baidu.hi.luckymoney.channel.notify;

import com.baidu.hi.bean.response.BaseResponse;

/**
 * @desc: 红包相关 推送公用父类
 */
abstract class BaseNotifyResponse extends BaseResponse {
    //推送ack的唯一标识
    private final long baseMsgId;

    /**
     * constructor
     */
    BaseNotifyResponse(BaseResponse response) {
        super(response);
        xml = response.getXml();
        // Read once here; subclasses fetch it with getBaseMsgId after their own parse.
        baseMsgId = response.getLong("s_basemsgid");
    }

    long getBaseMsgId() {
        return baseMsgId;
    }
}
