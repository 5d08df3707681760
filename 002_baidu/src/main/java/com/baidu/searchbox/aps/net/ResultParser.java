package com.baidu.searchbox.aps.net;

/**
 * Turns the data of a plugin server answer into its result.
 */
public interface ResultParser<T> {
}
