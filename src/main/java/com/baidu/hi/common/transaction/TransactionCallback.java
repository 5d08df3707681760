package com.baidu.hi.common.transaction;

/**
 * Callback of a BaseTransaction.
 */
public interface TransactionCallback {
    /**
     * @param transactionId the transaction's hash code
     * @param errorCode     error code
     * @param errorMsg      error message
     */
    void onError(int transactionId, int errorCode, String errorMsg);
}
