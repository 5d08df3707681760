/*
 * Waits for a pay notify that arrives through the ChannelCallback interface, without sending any
 * request. doExecute blocks in waitForNotify. onPayNotify, called from the channel side, stores
 * the notify as the awaited result. Open and finish notifies are ignored.
 */
package com.baidu.hi.luckymoney.channel.processor;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.LuckyMoneyOpenNotify;
import com.baidu.hi.luckymoney.channel.callback.ChannelCallback;
import com.baidu.hi.luckymoney.channel.model.FinishNotify;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyPayNotify;

public class TcpPayNotifyProcessor extends NotifyWaitProcessor implements ChannelCallback {

    @Override
    protected Object doExecute() {
        return buildPayNotifyResult();
    }


    @Override
    public String getKey() {
        return "LuckyMoneyTCPPayNotifyProcessor";
    }

    protected LuckyMoneyPayNotify buildPayNotifyResult() {
        LuckyMoneyPayNotify result = null;
        // When the retries run out or the wait is interrupted, an empty notify carrying
        // LOCAL_SEND_TIMEOUT is returned.
        if (!waitForNotify()) {
            result = new LuckyMoneyPayNotify();
            result.setCode(LM_CHANNEL_CODE.LOCAL_SEND_TIMEOUT);
        } else {
            result = (LuckyMoneyPayNotify)getResult();
        }
        return result;
    }


    @Override
    public void onPayNotify(LuckyMoneyPayNotify notify) {
        setResult(notify);
    }

    @Override
    public void onOpenNotify(LuckyMoneyOpenNotify notify) {

    }

    @Override
    public void onFinishNotify(FinishNotify finishNotify) {

    }
}
