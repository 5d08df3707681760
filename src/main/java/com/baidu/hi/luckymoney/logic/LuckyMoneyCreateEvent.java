/*
 * Event reporting the outcome of creating a packet: whether the order was created, whether payment
 * finished, and an error message. All three are plain fields with getters and setters that start
 * as false, false and null.
 */
package com.baidu.hi.luckymoney.logic;

public class LuckyMoneyCreateEvent extends LuckyMoneyEvent {
    private boolean createOrderSuccess;

    private boolean payFinished;

    private String errorMsg;

    public boolean isCreateOrderSuccess() {
        return createOrderSuccess;
    }

    public void setCreateOrderSuccess(boolean createOrderSuccess) {
        this.createOrderSuccess = createOrderSuccess;
    }

    public boolean isPayFinished() {
        return payFinished;
    }

    public void setPayFinished(boolean payFinished) {
        this.payFinished = payFinished;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
