/*
 * Holds one entry of a packet's claim list, read from a JSON object through the given response's
 * reader methods. The private constructor leaves fromJson as the only way for outside code to
 * create one.
 */
package com.baidu.hi.luckymoney.channel.model;

import com.baidu.hi.luckymoney.channel.response.BaseResponse;

import org.json.JSONObject;

/** 查看红包领取列表项 */
public class LuckyMoneyOpenItem {
    public long uid;        // 领取人uid
    public String lid;      // 领取人lid
    public int money;       // 领取金额
    public boolean best;    // 是否最值
    public long openTime;   // 领取时间
    public String msg;      // 领取人留言

    private LuckyMoneyOpenItem() {
        // empty
    }

    /**
     * Maps the keys uid, name, money, best, open_time and msg onto the fields in turn. lid is
     * filled from the "name" key, not from a "lid" key.
     */
    public static LuckyMoneyOpenItem fromJson(JSONObject json, BaseResponse response) {
        final LuckyMoneyOpenItem item = new LuckyMoneyOpenItem();

        item.uid      = response.readLong(json, "uid");
        item.lid      = response.readString(json, "name");
        item.money    = response.readInt(json, "money");
        item.best     = response.readBoolean(json, "best");
        item.openTime = response.readLong(json, "open_time");
        item.msg      = response.readString(json, "msg");

        return item;
    }

    @Override
    public String toString() {
        return "LuckyMoneyOpenItem [uid=" + uid + ", lid=" + lid + ", money="
                + money + ", best=" + best + ", openTime=" + openTime
                + ", msg=" + msg + "]";
    }


}
