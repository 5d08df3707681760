/*
 * Receives the outcome of opening a "like" red envelope: onLikeSuccess with the result,
 * onUnAuthFail with the server's message and its service_type and sp_no, or onFail, inherited from
 * TransactionListener.
 */
package com.baidu.hi.luckymoney.channel.callback;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.model.LM_MONEY_STATUS;
import com.baidu.hi.luckymoney.channel.model.LmLikeStatus;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyOpenDetail;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyOpenItem;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyOpenLikeExtension;

import java.util.List;

/**
 * Result of opening a "like" red envelope in a chat.
 */
public interface LikeCallback extends TransactionListener {

    void onUnAuthFail(int transactionID, LM_CHANNEL_CODE channelCode, String errorMsg, String service_type,
            String sp_no);

    /**
     * Same parameters, in the same order, as QueryDetailCallback.onDetailSuccess.
     */
    void onLikeSuccess(int transactionID, int openedFen, LM_MONEY_STATUS status, LuckyMoneyOpenDetail detail,
            LuckyMoneyOpenLikeExtension likeExt, boolean getterContainerMe, LmLikeStatus likeStatus,
            List<LuckyMoneyOpenItem> items);
}
