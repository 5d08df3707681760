package com.baidu.searchbox.aps.net.base;

/**
 * The parsed answer of the plugin server: error code and data.
 */
public class ResponseData {
}
