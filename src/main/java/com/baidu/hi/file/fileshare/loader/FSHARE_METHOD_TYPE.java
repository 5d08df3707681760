package com.baidu.hi.file.fileshare.loader;

/**
 * HTTP method of a file share request.
 */
public enum FSHARE_METHOD_TYPE {
    GET,
    POST
}
