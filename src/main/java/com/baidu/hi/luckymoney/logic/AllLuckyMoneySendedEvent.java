/*
 * Event carrying a summary of sent packets: how many were sent, the total amount as text and the
 * list of per-packet details.
 */
package com.baidu.hi.luckymoney.logic;

import java.util.List;

public class AllLuckyMoneySendedEvent extends LuckyMoneyEvent {

    private int allSendedNum;       //发红包次数
    private String allSendedMoney;  //发红包总金额
    private List<AllSendedLuckyMoneyItem> sendedLuckyMoneyItems;    //发红包

    public int getAllSendedNum() {
        return allSendedNum;
    }

    public void setAllSendedNum(int allSendedNum) {
        this.allSendedNum = allSendedNum;
    }

    public String getAllSendedMoney() {
        return allSendedMoney;
    }

    public void setAllSendedMoney(String allSendedMoney) {
        this.allSendedMoney = allSendedMoney;
    }

    public List<AllSendedLuckyMoneyItem> getSendedLuckyMoneyItems() {
        return sendedLuckyMoneyItems;
    }

    /**
     * Stores the caller's list reference as is, and the getter returns that same list. It stays
     * null until this setter is called.
     */
    public void setSendedLuckyMoneyItems(List<AllSendedLuckyMoneyItem> sendedLuckyMoneyItems) {
        this.sendedLuckyMoneyItems = sendedLuckyMoneyItems;
    }
}
