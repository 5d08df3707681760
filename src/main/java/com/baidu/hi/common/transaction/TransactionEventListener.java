package com.baidu.hi.common.transaction;

/**
 * A listener for notifications, registered with TransactionChannelLogic.
 */
public interface TransactionEventListener {
}
