package com.baidu.hi.common.transaction;

/**
 * A notification dispatched by TransactionChannelLogic to its event listeners.
 */
public abstract class TransactionNotification {
}
