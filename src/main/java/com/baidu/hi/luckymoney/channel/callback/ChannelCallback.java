package com.baidu.hi.luckymoney.channel.callback;

import com.baidu.hi.luckymoney.channel.LuckyMoneyOpenNotify;
import com.baidu.hi.luckymoney.channel.model.FinishNotify;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyPayNotify;

/**
 * Receives the red envelope notifies pushed over the chat connection.
 */
public interface ChannelCallback {

    void onPayNotify(LuckyMoneyPayNotify notify);

    void onOpenNotify(LuckyMoneyOpenNotify notify);

    void onFinishNotify(FinishNotify notify);
}
