package com.baidu.searchbox.aps.net.base;

/**
 * Turns a raw answer into a result.
 */
public interface ResponseParser<I, O> {
    O parse(I input);
}
