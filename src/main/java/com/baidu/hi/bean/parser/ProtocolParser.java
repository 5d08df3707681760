package com.baidu.hi.bean.parser;

/**
 * Parses the content of one protocol type.
 */
public interface ProtocolParser<T> {
}

