/*
 * Mutable holder for one lucky money outcome: result code, count, amount and openable, likeable
 * and sender flags. toString prints only the code, count and money.
 */
package com.baidu.hi.luckymoney;

class LuckyMoneyResult {
    public int resultCode = 0;

    public int num;
    public boolean isOpenable = true;
    public boolean isLikeable = true;

    public float money;
    public boolean isSender = false;

    @Override
    public String toString() {
        return "LMResult [resultCode=" + resultCode + ", num=" + num + ", money=" + money + "]";
    }
}
