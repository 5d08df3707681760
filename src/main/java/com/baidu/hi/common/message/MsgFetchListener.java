/*
 * Adds a fetch's success report to the error callback: the transaction's hash code, a result code,
 * whether more messages remain, and the fetched page.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.common.transaction.TransactionCallback;
import com.baidu.hi.entity.ChatInformation;

import java.util.List;

/**
 * Receives the messages fetched by MsgGetDiffTransaction.
 */
public interface MsgFetchListener extends TransactionCallback {
    void onMessagesFetched(int transactionId, int transactionCode, boolean hasMoreMessages,
                           List<ChatInformation> list);
}
