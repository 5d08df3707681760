package com.baidu.hi.common.message;

import com.baidu.hi.common.request.BaseResponse;

/**
 * 服务端服务响应
 */
class MsgGetDiffResult extends BaseResponse {

    /**
     * Does nothing. buildDiffResult calls it only after a successful send.
     */
    public void markCompleted() {
    }

}
