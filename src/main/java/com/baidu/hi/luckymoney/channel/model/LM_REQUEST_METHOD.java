package com.baidu.hi.luckymoney.channel.model;

/**
 * HTTP method of a channel request.
 */
public enum LM_REQUEST_METHOD {
    GET,
    POST,
}
