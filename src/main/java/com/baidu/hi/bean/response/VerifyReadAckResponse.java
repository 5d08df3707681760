/*
 * Wraps a base response, copying only its start-line fields, without body or log id.
 */
package com.baidu.hi.bean.response;

public class VerifyReadAckResponse extends BaseResponse {
    public VerifyReadAckResponse(final BaseResponse base) {
        super(base);
    }
}
