package com.baidu.hi.luckymoney.logic;

import com.baidu.hi.BaseEvent;

/**
 * Base of the red envelope events posted on the bus: which transaction it answers, whether it
 * succeeded, and the channel code of a failure.
 */
public class LuckyMoneyEvent extends BaseEvent {
    protected int transactionID;
    protected boolean isSuccess;
    protected int responseCode;

    public int getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(int transactionID) {
        this.transactionID = transactionID;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        this.isSuccess = success;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
