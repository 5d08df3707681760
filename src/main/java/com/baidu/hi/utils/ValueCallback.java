/*
 * Generic one-method callback that passes a single result of type T.
 */
package com.baidu.hi.utils;

/**
 * 结果回调。
 */
public interface ValueCallback<T> {
    void onResult(T value);
}
