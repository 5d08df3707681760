/*
 * Unchecked, so callers of getInt and getLong need not declare it.
 */
package com.baidu.hi.context;

/**
 * 配置节点取值失败（键不存在或不是数字）时抛出。
 */
public class DataBusException extends RuntimeException {

    public DataBusException(String message) {
        super(message);
    }

    public DataBusException(String message, Throwable cause) {
        super(message, cause);
    }
}
