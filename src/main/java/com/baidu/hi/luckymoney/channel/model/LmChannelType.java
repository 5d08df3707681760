package com.baidu.hi.luckymoney.channel.model;

/**
 * Channel a request goes over: ONLINE sends it over HTTP, OFFLINE answers from the results kept by
 * CallbackDispatcher.
 */
public enum LmChannelType {
    ONLINE,
    OFFLINE,
}
