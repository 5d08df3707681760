package com.baidu.hi.common.transaction;

/**
 * A listener for server responses, registered with TransactionChannelLogic.
 */
public interface BaseCallback {
}
