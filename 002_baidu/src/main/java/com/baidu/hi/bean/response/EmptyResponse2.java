package com.baidu.hi.bean.response;

public class EmptyResponse2 extends BaseResponse {
    /**
     * Keeps only the header fields. The body text and log id are left unset.
     */
    public EmptyResponse2(final BaseResponse base) {
        super(base);
    }
}
