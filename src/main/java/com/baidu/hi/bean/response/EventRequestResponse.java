/*
 * Wraps a base response unchanged by passing it to the parent copy constructor.
 */
package com.baidu.hi.bean.response;

/**
 * 普通的回复response对象
 */
public class EventRequestResponse extends BaseResponse {
    public EventRequestResponse(BaseResponse response) {
        super(response);
    }
}
