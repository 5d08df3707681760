/*
 * Base for parsed replies; responseCode stays UNKNOWN_ERROR until a subclass sets it.
 */
package com.baidu.hi.file.bos.response;

import com.baidu.hi.file.bos.BOS_RESP_CODE;

public abstract class BaseResponse {
    public BOS_RESP_CODE responseCode = BOS_RESP_CODE.UNKNOWN_ERROR;//api返回请求码

    BaseResponse() {
    }
}
