/*
 * Keeps only the state the base-class copy gives it; nothing is parsed.
 */
package com.baidu.hi.bean.response;

/**
 * 无实际数据的response
 */
public class EmptyResponse extends BaseResponse {
    public EmptyResponse(final BaseResponse other) {
        super(other);
    }
}
