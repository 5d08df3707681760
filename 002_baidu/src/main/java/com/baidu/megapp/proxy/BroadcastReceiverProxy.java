package com.baidu.megapp.proxy;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public class BroadcastReceiverProxy extends android.content.BroadcastReceiver {
}
