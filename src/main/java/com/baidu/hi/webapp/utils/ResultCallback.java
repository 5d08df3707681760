/*
 * Single-method callback that is handed one result of type T.
 */
package com.baidu.hi.webapp.utils;

public interface ResultCallback<T> {
    void call(T result);
}
