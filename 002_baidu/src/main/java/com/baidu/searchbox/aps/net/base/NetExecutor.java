package com.baidu.searchbox.aps.net.base;

/**
 * Sends a plugin server request and parses its answer.
 */
public class NetExecutor<T> {
}
