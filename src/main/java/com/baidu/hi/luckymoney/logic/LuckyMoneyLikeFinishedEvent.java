package com.baidu.hi.luckymoney.logic;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.luckymoney.channel.model.FinishNotify;

/**
 * Posted when the server notifies that the money of a "like" red envelope has been handled.
 */
public class LuckyMoneyLikeFinishedEvent extends BaseEvent {
    private FinishNotify notify;

    public FinishNotify getNotify() {
        return notify;
    }

    public void setNotify(FinishNotify notify) {
        this.notify = notify;
    }
}
