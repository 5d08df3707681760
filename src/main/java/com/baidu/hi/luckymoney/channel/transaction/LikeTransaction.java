/*
 * Sends a finish request for a lucky-money order through LuckyMoneyFinishLikeProcessor and reports
 * the result to a FinishLikeCallback. On RESULT_SUCCESS it calls onFinishSuccess with the code;
 * any other code goes to onFail with the error message. It makes a single attempt with no retry,
 * and the listener may be null.
 */
package com.baidu.hi.luckymoney.channel.transaction;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.hi.luckymoney.channel.ChannelTransaction;
import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.callback.FinishLikeCallback;
import com.baidu.hi.luckymoney.channel.callback.TransactionListener;
import com.baidu.hi.luckymoney.channel.model.LmChannelType;
import com.baidu.hi.luckymoney.channel.processor.LuckyMoneyFinishLikeProcessor;
import com.baidu.hi.luckymoney.channel.request.FinishRequest;
import com.baidu.hi.luckymoney.channel.response.FinishLikeResponse;
import com.baidu.hi.utils.LogUtil;

/**
 * 点赞
 */
public class LikeTransaction extends ChannelTransaction {

    private final String orderId;
    private final LmChannelType channelType;
    private final String bduss;
    private final Context context;
    private final FinishLikeCallback listener;

    private final long timestamp;
    /**
     * Fixed at construction and returned by getTransactionId for every callback.
     */
    private final int hashCode;

    public LikeTransaction(final String orderId,
                           final LmChannelType channelType,
                           final String bduss,
                           final Context context,
                           final FinishLikeCallback listener) {
        this.orderId = orderId;
        this.channelType = channelType;
        this.bduss = bduss;
        this.context = context;
        this.listener = listener;

        this.timestamp = System.currentTimeMillis();
        this.hashCode = this.hashCode();
    }

    @Override
    protected TransactionListener getListener() {
        return listener;
    }

    @Override
    protected LM_CHANNEL_CODE performTransaction() {
        // Only the order id, channel, bduss and context go into the request.
        final FinishRequest request = new FinishRequest(orderId,
                channelType, bduss, context
        );
        //发起请求
        final FinishLikeResponse response = (FinishLikeResponse) new LuckyMoneyFinishLikeProcessor(request).execute();
        // The request is logged after the response returns, so both lines appear together in the
        // log.
        LogUtil.lm("LuckyMoneyLikeTransaction", request.toString());
        LogUtil.lm("LuckyMoneyLikeTransaction", response.toString());
        if (response.getCode() == LM_CHANNEL_CODE.RESULT_SUCCESS) {
            if (listener != null) {
                // On this branch the code passed is always RESULT_SUCCESS.
                listener.onFinishSuccess(getTransactionId(), response.getCode());
            }
        } else {
            if (listener != null) {
                listener.onFail(getTransactionId(), response.getCode(), response.getErrorMsg());
            }
        }
        // Returns the server code whether or not a listener was notified.
        return response.getCode();
    }

    @Override
    protected boolean checkParameters() {
        // No other value is validated, and a null listener still passes.
        return !TextUtils.isEmpty(orderId)
                && channelType != null
                && !TextUtils.isEmpty(bduss)
                && context != null;
    }

    @Override
    protected int getTransactionId() {
        return hashCode;
    }

    @Override
    public String getName() {
        // Same prefix as the names from LikeOpenTransaction; only the timestamp tells them apart.
        return "LuckyMoneyLikeTransaction" + timestamp;
    }
}
