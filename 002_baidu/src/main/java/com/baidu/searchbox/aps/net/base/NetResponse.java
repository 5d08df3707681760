package com.baidu.searchbox.aps.net.base;

/**
 * A named value sent with a plugin server request.
 */
public class NetResponse<T> {
}
