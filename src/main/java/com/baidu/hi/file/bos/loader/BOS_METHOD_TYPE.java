package com.baidu.hi.file.bos.loader;

/**
 * HTTP method of a BOS request: GET downloads, PUT uploads.
 */
public enum BOS_METHOD_TYPE {
    GET,
    PUT
}
