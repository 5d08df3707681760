/*
 * Receives a red envelope's queried details through onDetailSuccess, or a failure through onFail,
 * inherited from TransactionListener.
 */
package com.baidu.hi.luckymoney.channel.callback;

import com.baidu.hi.luckymoney.channel.model.LM_MONEY_STATUS;
import com.baidu.hi.luckymoney.channel.model.LmLikeStatus;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyOpenDetail;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyOpenItem;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyOpenLikeExtension;

import java.util.List;

/**
 * Result of querying the details of a red envelope.
 */
public interface QueryDetailCallback extends TransactionListener {

    /**
     * Its parameters match LikeCallback.onLikeSuccess one for one, so this result also carries the
     * like extension, the like status and the opened items.
     */
    void onDetailSuccess(int transactionID, int openedFen, LM_MONEY_STATUS status, LuckyMoneyOpenDetail detail,
            LuckyMoneyOpenLikeExtension likeExt, boolean getterContainerMe, LmLikeStatus likeStatus,
            List<LuckyMoneyOpenItem> items);
}
