/*
 * Sends an open request for a lucky-money order and reports the result to a RealOpenCallback.
 * performTransaction builds one OpenRequest from the id, order, user type and channel values. It
 * sends that request through a new LuckyMoneyOpenProcessor on each attempt, for up to five
 * attempts while the code is a server or network error. On success, the money, in-process flag,
 * status, detail and open items go to onOpenSuccess. On failure, after a 1000 wait on ONLINE
 * channels, the three true-name auth codes go to onUnAuthFail and every other code goes to onFail.
 */
package com.baidu.hi.luckymoney.channel.transaction;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.hi.luckymoney.channel.ChannelTransaction;
import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.callback.RealOpenCallback;
import com.baidu.hi.luckymoney.channel.callback.TransactionListener;
import com.baidu.hi.luckymoney.channel.model.LM_TRY_OPEN_RESULT;
import com.baidu.hi.luckymoney.channel.model.LM_USER_TYPE;
import com.baidu.hi.luckymoney.channel.model.LmChannelType;
import com.baidu.hi.luckymoney.channel.processor.LuckyMoneyOpenProcessor;
import com.baidu.hi.luckymoney.channel.request.OpenRequest;
import com.baidu.hi.luckymoney.channel.response.OpenResponse;
import com.baidu.hi.utils.LogUtil;

/**
 * 领取红包
 */
public class OpenTransaction extends ChannelTransaction {
    /**
     * Only checked in checkParameters, where it must equal LM_TRY_OPEN_RESULT.SUCCESS. It is not
     * sent in the request.
     */
    private final LM_TRY_OPEN_RESULT tryOpenResult;
    /**
     * 用户类型
     */
    private final LM_USER_TYPE userType;
    private final String baiduId;//百度ID
    private final String orderId;
    /**
     * 渠道类型
     */
    private final LmChannelType channelType;
    /**
     * 用户登录信息
     */
    private final String bduss;
    /**
     * 上下文
     */
    private final Context context;
    private final RealOpenCallback listener;

    private final long timestamp;
    /**
     * Taken once in the constructor, so getTransactionId returns the same number for every
     * callback.
     */
    private final int hashCode;

    /**
     * 领红包
     *
     * @param userType    用户类型
     * @param baiduId     百度ID
     * @param orderId     订单ID
     * @param channelType 渠道类型
     * @param bduss       用户凭证
     * @param context     上下文
     * @param listener    交易监听
     */
    public OpenTransaction(final LM_TRY_OPEN_RESULT tryOpenResult, final LM_USER_TYPE userType,
                           final String baiduId, final String orderId,
                           final LmChannelType channelType, final String bduss, final Context context,
                           final RealOpenCallback listener) {
        this.tryOpenResult = tryOpenResult;
        this.userType = userType;
        this.baiduId = baiduId;
        this.orderId = orderId;
        this.channelType = channelType;
        this.bduss = bduss;
        this.context = context;
        this.listener = listener;

        timestamp = System.currentTimeMillis();
        // Calls the inherited hashCode() once; the field with the same name does not hide the
        // method.
        this.hashCode = hashCode();
    }

    @Override
    public String getName() {
        return "LuckyMoneyOpenTransaction" + timestamp;
    }

    @Override
    protected boolean checkParameters() {
        // The listener is the only value not checked here.
        return tryOpenResult != null
                && tryOpenResult == LM_TRY_OPEN_RESULT.SUCCESS
                && userType != null
                && !TextUtils.isEmpty(baiduId)
                && !TextUtils.isEmpty(orderId)
                && channelType != null
                && !TextUtils.isEmpty(bduss)
                && context != null;
    }

    @Override
    protected LM_CHANNEL_CODE performTransaction() {
        //组装请求
        final OpenRequest request = new OpenRequest(baiduId, orderId,
                userType, channelType, bduss, context
        );
        //发起请求
        OpenResponse response = null;
        LuckyMoneyOpenProcessor processor = null;

        int maxRetryTime = 5;
        // Starting at -1 and incrementing first numbers the attempts 0 to 4. The condition
        // nowRetryTime < 4 stops the loop after the attempt numbered 4, so at most five requests
        // are sent.
        int nowRetryTime = -1;
        do {
            nowRetryTime++;// retry...
            // A fresh processor per attempt, with its waiter reset to count 1, timeout 6000 and no
            // result. The loop always runs once, so processor is non-null after it.
            processor = new LuckyMoneyOpenProcessor(request);
            processor.getWaiter().setCount(1);
            processor.getWaiter().setTimeout(6000);
            processor.getWaiter().setResult(null);
            response = (OpenResponse) processor.execute();
            LogUtil.lm("LuckyMoneyOpenTransaction", response.toString());

            // Only these five codes repeat the request; any other code, success included, breaks
            // out at once. When every attempt fails this way, response is the last one received.
            if (response.getCode() == LM_CHANNEL_CODE.RESULT_HI_SERVER_ERROR
                    || response.getCode() == LM_CHANNEL_CODE.RESULT_WALLET_SERVER_ERROR
                    || response.getCode() == LM_CHANNEL_CODE.LOCAL_NETWORK_ERROR
                    || response.getCode() == LM_CHANNEL_CODE.LOCAL_SEND_TIMEOUT
                    || response.getCode() == LM_CHANNEL_CODE.SERVER_UNKNOWN_ERROR) {
                LogUtil.lm("LuckyMoneyOpenTransaction",
                        "OpenResponse is 500, 501 or other network error. nowRetryTime is " + nowRetryTime);
            } else {
                LogUtil.lm("LuckyMoneyOpenTransaction",
                        "OpenResponse is not 500, 501 or other network error. nowTetryTime is " + nowRetryTime);
                break;
            }
        } while (nowRetryTime < maxRetryTime - 1);
        // Logged once, after the final attempt; the response is logged on every attempt.
        LogUtil.lm("LuckyMoneyOpenTransaction", request.toString());
        if (response.getCode() == LM_CHANNEL_CODE.RESULT_SUCCESS) {
            if (listener != null) {
                listener.onOpenSuccess(getTransactionId(), response.getMoney(), response.isInProcess(),
                        response.getMoneyStatus(), response.getDetail(),
                        response.isExistMoreOpenItems(), response.getOpenItemList());
            }
        } else {
            // ONLINE channels wait once more on the last processor, with a 1000 timeout, before
            // the listener hears of the failure. The log calls this 1000 ms.
            if (channelType == LmChannelType.ONLINE) {
                LogUtil.lm("LuckyMoneyOpenTransaction", "Start to waiting of 1000ms since of failure.");
                processor.getWaiter().setCount(1);
                processor.getWaiter().setTimeout(1000);
                processor.getWaiter().setResult(null);
                processor.waitForResponse();
            }
            if (listener != null) {
                // The three true-name auth codes also pass the service type and sp number; every
                // other failure code gets only code and message.
                switch (response.getCode()) {
                    case RESULT_OPEN_TRUE_NAME_AUTH_FAIL:
                    case RESULT_OPEN_TRUE_NAME_AUTH_NOT_EXIST:
                    case RESULT_OPEN_TRUE_NAME_AUTH_ERROR:
                        listener.onUnAuthFail(getTransactionId(), response.getCode(), response.getErrorMsg(),
                                response.getServiceType(), response.getSpNo());
                        break;
                    default:
                        listener.onFail(getTransactionId(), response.getCode(), response.getErrorMsg());
                        break;
                }
            }
        }
        // Returns the code of the last attempt.
        return response.getCode();
    }

    @Override
    protected int getTransactionId() {
        return hashCode;
    }

    @Override
    protected TransactionListener getListener() {
        return listener;
    }
}
