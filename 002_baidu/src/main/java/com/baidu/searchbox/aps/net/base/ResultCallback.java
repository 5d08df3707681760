package com.baidu.searchbox.aps.net.base;

/**
 * Hands the outcome of a request to its response callback.
 */
public class ResultCallback<T> {
}
