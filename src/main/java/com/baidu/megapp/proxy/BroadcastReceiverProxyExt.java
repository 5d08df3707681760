package com.baidu.megapp.proxy;

/**
 * Host receiver that hands broadcasts on to a plugin's receiver in the plugin process.
 */
public class BroadcastReceiverProxyExt extends com.baidu.megapp.proxy.BroadcastReceiverProxy {
}
