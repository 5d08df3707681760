package com.baidu.hi.luckymoney.channel.callback;

/**
 * Callback that hands a fetched Friend to the listener, as ResponseCallback does.
 */
public interface FriendCallback extends ResponseCallback {
}
