package com.baidu.hi.luckymoney.channel.callback;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;

/**
 * Result of a try-open (pre-grab) of a red envelope.
 */
public interface TryOpenCallback extends TransactionListener {

    void onTryOpenSuccess(int transactionID, LM_CHANNEL_CODE channelCode);
}
