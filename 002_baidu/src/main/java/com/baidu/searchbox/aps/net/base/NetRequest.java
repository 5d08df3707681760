package com.baidu.searchbox.aps.net.base;

/**
 * A plugin server request: its address and method.
 */
public class NetRequest {
}
