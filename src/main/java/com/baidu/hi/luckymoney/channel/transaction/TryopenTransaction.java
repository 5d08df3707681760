/*
 * Performs a preliminary grab of a lucky money by order id, reports the outcome to a
 * TryOpenCallback and records a click statistic by packet type. performTransaction runs a
 * TryopenRequest synchronously through TryopenProcessor and logs the request and the response. It
 * then calls onTryOpenSuccess or onFail based on the response code. After that it reports the
 * click whatever the result was, and returns the code.
 */
package com.baidu.hi.luckymoney.channel.transaction;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.hi.luckymoney.channel.ChannelTransaction;
import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.callback.TryOpenCallback;
import com.baidu.hi.luckymoney.channel.callback.TransactionListener;
import com.baidu.hi.luckymoney.channel.processor.TryopenProcessor;
import com.baidu.hi.luckymoney.channel.request.TryopenRequest;
import com.baidu.hi.luckymoney.channel.response.TryopenResponse;
import com.baidu.hi.luckymoney.channel.model.LM_PACKET_TYPE;
import com.baidu.hi.luckymoney.channel.model.LmChannelType;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StatEventReportUtil;

/**
 * 预抢红包事务。
 *
 */
public class TryopenTransaction extends ChannelTransaction {
    private final String orderId;
    private final LmChannelType channelType;
    private final String bduss;
    /**
     * Optional: checkParameters does not require it, and it is used only to choose which click
     * statistic to report.
     */
    private final LM_PACKET_TYPE packetType;
    private final Context context;
    private final TryOpenCallback callback;

    private final long timestamp;
    /**
     * Fixed at construction and returned by getTransactionId, so every callback of this
     * transaction carries the same id.
     */
    private final int hashCode;

    public TryopenTransaction(String orderId, LM_PACKET_TYPE packetType,
                              LmChannelType channelType,
                              String bduss, Context context,
                              TryOpenCallback callback) {
        this.orderId = orderId;
        this.packetType = packetType;
        this.channelType = channelType;
        this.bduss = bduss;
        this.context = context;
        this.callback = callback;

        this.timestamp = System.currentTimeMillis();
        this.hashCode = hashCode();
    }

    @Override
    public String getName() {
        return "LuckyMoneyTryopenTransaction" + timestamp;
    }

    @Override
    protected boolean checkParameters() {
        return !TextUtils.isEmpty(orderId) && channelType != null && !TextUtils.isEmpty(bduss)
                && context != null;
    }

    @Override
    protected LM_CHANNEL_CODE performTransaction() {
        TryopenRequest request = new TryopenRequest(orderId, channelType, bduss, context);
        TryopenResponse response = (TryopenResponse) new TryopenProcessor(request).execute();
        // Both are logged after the processor has run, so the request appears in the log only once
        // execute has returned.
        LogUtil.lm("LuckyMoneyTryopenTransaction", request.toString());
        LogUtil.lm("LuckyMoneyTryopenTransaction", response.toString());
        if (response.getCode() == LM_CHANNEL_CODE.RESULT_SUCCESS) {
            if (callback != null) {
                callback.onTryOpenSuccess(getTransactionId(), response.getCode());
            }
        } else {
            if (callback != null) {
                callback.onFail(getTransactionId(), response.getCode(), response.getErrorMsg());
            }
        }

        // The click is counted after the callbacks, whether or not the try-open succeeded; a null
        // packetType skips counting.
        if (packetType != null) {
            LogUtil.lm("LuckyMoneyTryopenTransaction", "countLuckyMoneyClick " + packetType);
            // Only NORMAL and RANDOM have a statistic; any other packet type falls through the
            // switch and reports nothing.
            switch (packetType) {
                case NORMAL:
                    StatEventReportUtil.reportNormalLuckyMoneyClick();
                    break;
                case RANDOM:
                    StatEventReportUtil.reportRandomLuckyMoneyClick();
                    break;
            }
        }
        // The response code is returned unchanged after the statistics step.
        return response.getCode();
    }

    @Override
    protected TransactionListener getListener() {
        return callback;
    }

    @Override
    protected int getTransactionId() {
        return hashCode;
    }
}
