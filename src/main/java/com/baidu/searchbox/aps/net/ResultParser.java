package com.baidu.searchbox.aps.net;

import com.baidu.searchbox.aps.net.base.ResponseData;

/**
 * Turns the data of a plugin server answer into its result.
 */
public interface ResultParser<T> {
    T parse(ResponseData responseData);
}
