/*
 * Receives the outcome of relaying a red envelope: onRelaySuccess with the like extension, the
 * money status and the like status, or onFail from TransactionListener.
 */
package com.baidu.hi.luckymoney.channel.callback;

import com.baidu.hi.luckymoney.channel.model.LM_MONEY_STATUS;
import com.baidu.hi.luckymoney.channel.model.LmLikeStatus;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyOpenLikeExtension;

/**
 * Result of relaying a red envelope.
 */
public interface RelayCallback extends TransactionListener {

    void onRelaySuccess(int transactionID, LuckyMoneyOpenLikeExtension likeExt, LM_MONEY_STATUS status,
            LmLikeStatus likeStatus);
}
