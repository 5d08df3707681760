package com.baidu.hi.luckymoney.channel.callback;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;

/**
 * Listener of one channel transaction: every failure of the transaction (bad parameters, an
 * exception, a server error) reaches it through onFail with the transaction id.
 */
public interface TransactionListener {

    void onFail(int transactionID, LM_CHANNEL_CODE channelCode, String errorMsg);
}
