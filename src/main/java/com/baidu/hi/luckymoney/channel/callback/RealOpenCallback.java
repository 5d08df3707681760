/*
 * Receives the outcome of opening a red envelope: onOpenSuccess, onUnAuthFail with the server's
 * message, service_type and sp_no, or onFail from TransactionListener.
 */
package com.baidu.hi.luckymoney.channel.callback;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.model.LM_MONEY_STATUS;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyOpenDetail;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyOpenItem;

import java.util.List;

/**
 * Result of opening a red envelope.
 */
public interface RealOpenCallback extends TransactionListener {

    void onUnAuthFail(int transactionID, LM_CHANNEL_CODE channelCode, String errorMsg, String service_type,
            String sp_no);

    /**
     * Unlike the like variant, it reports existMoreItems and has no like extension or like status.
     */
    void onOpenSuccess(int transactionID, int openedFen, boolean existMoreItems, LM_MONEY_STATUS status,
            LuckyMoneyOpenDetail detail, boolean getterContainerMe, List<LuckyMoneyOpenItem> items);
}
