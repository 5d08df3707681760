/*
 * Receives channel notifications for lucky money and routes them. A pay notice is only logged. An
 * open notice is handed to the LuckyMoneyLogic singleton. A finish notice is handed to that
 * singleton and then wrapped in a LuckyMoneyLikeFinishedEvent and posted on the application bus.
 */
package com.baidu.hi.luckymoney.logic;

import com.baidu.hi.HiApplication;
import com.baidu.hi.luckymoney.channel.LuckyMoneyOpenNotify;
import com.baidu.hi.luckymoney.channel.callback.ChannelCallback;
import com.baidu.hi.luckymoney.channel.model.FinishNotify;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyPayNotify;
import com.baidu.hi.utils.LogUtil;

public class LuckyMoneyMsgProcessor implements ChannelCallback {

    @Override
    public void onPayNotify(LuckyMoneyPayNotify result) {
        LogUtil.i("LuckyMoneyMsgProcessor", "onPayNotify");
    }

    @Override
    public void onOpenNotify(LuckyMoneyOpenNotify notify) {
        LogUtil.i("LuckyMoneyMsgProcessor", "onOpenNotify");
        LuckyMoneyLogic.getInstance().createNotifyMsg(notify);
    }

    @Override
    public void onFinishNotify(FinishNotify notify) {
        LogUtil.i("LuckyMoneyMsgProcessor", "onFinishNotify");
        LuckyMoneyLogic.getInstance().createFinishNotify(notify);

        // The bus event is built and posted only after createFinishNotify has returned, and it
        // carries the same notify object that call received.
        LuckyMoneyLikeFinishedEvent luckyMoneyLikeFinishedEvent = new LuckyMoneyLikeFinishedEvent();
        luckyMoneyLikeFinishedEvent.setNotify(notify);
        HiApplication.getInstance().postBusEvent(luckyMoneyLikeFinishedEvent);
    }

}
