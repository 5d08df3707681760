package com.baidu.hi.luckymoney.channel;

import java.util.concurrent.TimeUnit;

/**
 * 发送超时及重试间隔
 */
public class ChannelTimeouts {

    /**
     * 网络通信接收超时
     */
    final static public long[] SEND_TIMEOUTS = {TimeUnit.SECONDS.toMillis(6), TimeUnit.SECONDS.toMillis(3),
            TimeUnit.SECONDS.toMillis(2) + TimeUnit.MILLISECONDS.toMillis(500),
            TimeUnit.SECONDS.toMillis(2) + TimeUnit.MILLISECONDS.toMillis(500),
            TimeUnit.SECONDS.toMillis(3), TimeUnit.SECONDS.toMillis(6), TimeUnit.SECONDS.toMillis(7),};

    /**
     * 发送重试间隔
     */
    final static public long[] RETRY_DELAYS = {TimeUnit.SECONDS.toMillis(1), TimeUnit.SECONDS.toMillis(2),
            TimeUnit.SECONDS.toMillis(3),};

}
