/*
 * Contract for channel requests: a name that serves as their log tag.
 */
package com.baidu.hi.luckymoney.channel.request;

interface ChannelRequest {
    String getRequestName();
}
