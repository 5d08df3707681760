/*
 * TCP response holder for a diff request; markCompleted has an empty body.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.common.request.TcpResponse;

/**
 * 服务端服务响应
 */
class MsgGetDiffResult extends TcpResponse {

    public void markCompleted() {
    }

}
