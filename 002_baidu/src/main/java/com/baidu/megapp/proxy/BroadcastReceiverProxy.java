package com.baidu.megapp.proxy;

/**
 * Host receiver that hands broadcasts on to a plugin's receiver.
 */
public class BroadcastReceiverProxy extends android.content.BroadcastReceiver {
}
