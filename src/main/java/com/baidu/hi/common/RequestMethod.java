package com.baidu.hi.common;

/**
 * HTTP method of a request.
 */
public enum RequestMethod {
    GET,
    POST
}
