/*
 * Retry policy given to every LuckyMoneyProcessor: it starts from the
 * ChannelTimeouts.SEND_TIMEOUTS schedule with a limit of 7 retries.
 */
package com.baidu.hi.luckymoney.channel.processor;

import com.baidu.hi.file.retry.DefaultRetryPolicy;
import com.baidu.hi.luckymoney.channel.ChannelTimeouts;

/**
 * 高可用请求配置
 */

class LuckyMoneyProcessorConfig extends DefaultRetryPolicy {
    LuckyMoneyProcessorConfig() {
        this.setTimeouts(ChannelTimeouts.SEND_TIMEOUTS);
        this.setMaxRetries(7);
    }

}
