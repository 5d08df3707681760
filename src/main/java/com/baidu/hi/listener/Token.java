package com.baidu.hi.listener;

/**
 * <pre>
 * 用于传递一个异步结果
 * </pre>
 */
public interface Token {
}
