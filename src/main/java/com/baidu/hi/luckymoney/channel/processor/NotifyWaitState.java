/*
 * Retry policy for notify waits: the delay for each attempt comes from
 * ChannelTimeouts.RETRY_DELAYS, with at most 3 retries.
 */
package com.baidu.hi.luckymoney.channel.processor;

import com.baidu.hi.file.retry.DefaultRetryPolicy;
import com.baidu.hi.luckymoney.channel.ChannelTimeouts;

class NotifyWaitState extends DefaultRetryPolicy {
    NotifyWaitState() {
        setTimeouts(ChannelTimeouts.RETRY_DELAYS);
        setMaxRetries(3);
    }
}
