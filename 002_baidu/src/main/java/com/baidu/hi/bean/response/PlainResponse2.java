package com.baidu.hi.bean.response;

/**
 * 普通的回复response对象
 */
public class PlainResponse2 extends BaseResponse {
    /**
     * Adds no parsing or fields to the base response.
     */
    public PlainResponse2(BaseResponse response) {
        super(response);
    }
}
