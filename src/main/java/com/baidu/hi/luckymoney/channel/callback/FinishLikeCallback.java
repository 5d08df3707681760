package com.baidu.hi.luckymoney.channel.callback;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;

/**
 * Result of finishing a "like" red envelope.
 */
public interface FinishLikeCallback extends TransactionListener {

    void onFinishSuccess(int transactionID, LM_CHANNEL_CODE channelCode);
}
