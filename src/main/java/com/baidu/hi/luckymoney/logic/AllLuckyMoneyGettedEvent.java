/*
 * Event carrying a summary of received packets: how many were got, a lucky count, the total amount
 * as text and the list of per-packet details.
 */
package com.baidu.hi.luckymoney.logic;

import java.util.List;

public class AllLuckyMoneyGettedEvent extends LuckyMoneyEvent {

    private int allGettedMoneyNum;                                      //抢到人数
    private int allLuckyNum;
    /**
     * The total amount is kept as a String, so any formatting is done by whoever fills the event.
     */
    private String allGettedMoney;                                      //抢到金额
    private List<AllGettedLuckyMoneyItem> openedLuckyMoneyItems;        //抢到详情


    public int getAllGettedMoneyNum() {
        return allGettedMoneyNum;
    }

    /**
     * The parameter is named differently from the field, but it writes allGettedMoneyNum.
     */
    public void setAllGettedMoneyNum(int allHadOpenedMoneyNum) {
        this.allGettedMoneyNum = allHadOpenedMoneyNum;
    }

    public int getAllLuckyNum() {
        return allLuckyNum;
    }

    public void setAllLuckyNum(int allLuckyNum) {
        this.allLuckyNum = allLuckyNum;
    }

    public String getAllGettedMoney() {
        return allGettedMoney;
    }

    public void setAllGettedMoney(String allHadOpenedMoney) {
        this.allGettedMoney = allHadOpenedMoney;
    }

    public List<AllGettedLuckyMoneyItem> getOpenedLuckyMoneyItems() {
        return openedLuckyMoneyItems;
    }

    /**
     * The list reference is stored as given, so later changes to the caller's list show through
     * the getter. It stays null until this setter is called.
     */
    public void setOpenedLuckyMoneyItems(List<AllGettedLuckyMoneyItem> openedLuckyMoneyItems) {
        this.openedLuckyMoneyItems = openedLuckyMoneyItems;
    }
}
