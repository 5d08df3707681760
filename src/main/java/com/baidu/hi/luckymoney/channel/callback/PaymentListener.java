package com.baidu.hi.luckymoney.channel.callback;

import com.baidu.hi.luckymoney.channel.model.LM_MONEY_STATUS;

/**
 * Result of sending a red envelope: the order is created, paid, and the envelope created.
 */
public interface PaymentListener extends TransactionListener {

    void onSuccess(int id, String moneyId, LM_MONEY_STATUS status);

    void onCreateOrderSuccess(int id, String moneyId);

    void onPayFinished(int id, String moneyId);
}
