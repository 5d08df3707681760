package com.baidu.hi.luckymoney.logic;

/**
 * Base of the red envelope events posted on the bus: which transaction it answers, whether it
 * succeeded, and the channel code of a failure.
 */
public class LuckyMoneyEvent {
    private int transactionID;
    private boolean success;
    private int responseCode;

    public int getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(int transactionID) {
        this.transactionID = transactionID;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
