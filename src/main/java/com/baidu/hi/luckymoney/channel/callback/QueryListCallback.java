package com.baidu.hi.luckymoney.channel.callback;

import com.baidu.hi.luckymoney.channel.model.ListItem;

import java.util.List;

/**
 * Result of querying the list of sent or received red envelopes.
 */
public interface QueryListCallback extends TransactionListener {

    void onListSuccess(int transactionID, int allNum, int totalNum, int totalFen, List<ListItem> items);
}
