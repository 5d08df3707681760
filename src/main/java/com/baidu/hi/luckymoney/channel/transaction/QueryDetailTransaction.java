/*
 * Queries the detail of one lucky-money order through LuckyMoneyQueryDetailProcessor in a single
 * attempt and reports to a QueryDetailCallback. The request carries the order id and the startId,
 * endId and limit values unchanged. On RESULT_SUCCESS, the money, status, detail, like extension,
 * more-items flag, like status and open items go to onDetailSuccess. Any other code goes to onFail
 * with the error message.
 */
package com.baidu.hi.luckymoney.channel.transaction;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.hi.luckymoney.channel.ChannelTransaction;
import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.callback.QueryDetailCallback;
import com.baidu.hi.luckymoney.channel.callback.TransactionListener;
import com.baidu.hi.luckymoney.channel.model.LmChannelType;
import com.baidu.hi.luckymoney.channel.processor.LuckyMoneyQueryDetailProcessor;
import com.baidu.hi.luckymoney.channel.request.QueryDetailRequest;
import com.baidu.hi.luckymoney.channel.response.QueryDetailResponse;
import com.baidu.hi.utils.LogUtil;

/**
 * 查询详情
 */
public class QueryDetailTransaction extends ChannelTransaction {
    /**
     * 订单ID
     */
    private final String orderId;
    /**
     * 开始ID
     */
    private final long startId;
    /**
     * 结束ID
     */
    private final long endId;
    /**
     * 数量限制
     */
    private final int limit;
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
    private final QueryDetailCallback listener;

    private final long timestamp;
    /**
     * Fixed at construction and returned by getTransactionId for every callback.
     */
    private final int hashCode;

    /**
     * 查询红包领取明细
     *
     * @param orderId     订单ID
     * @param startId     开始ID
     * @param endId       结束ID
     * @param limit       数量限制
     * @param channelType 渠道类型
     * @param bduss       用户凭证
     * @param context     上下文
     * @param listener    交易监听
     */
    public QueryDetailTransaction(final String orderId, final long startId, final long endId, final int limit,
                                  final LmChannelType channelType,
                                  final String bduss,
                                  final Context context,
                                  final QueryDetailCallback listener
    ) {
        this.orderId = orderId;
        this.startId = startId;
        this.endId = endId;
        this.limit = limit;
        this.channelType = channelType;
        this.bduss = bduss;
        this.context = context;
        this.listener = listener;

        timestamp = System.currentTimeMillis();
        this.hashCode = hashCode();
    }

    @Override
    public String getName() {
        // Example: a timestamp of 123 gives LuckyMoneyQueryDetailTransaction123.
        return "LuckyMoneyQueryDetailTransaction" + timestamp;
    }

    @Override
    protected boolean checkParameters() {
        // startId, endId and limit are not checked, so zero or negative values reach the request
        // exactly as given.
        return !TextUtils.isEmpty(orderId)
                && channelType != null
                && !TextUtils.isEmpty(bduss)
                && context != null;
    }

    @Override
    protected LM_CHANNEL_CODE performTransaction() {
        //组装请求
        final QueryDetailRequest request = new QueryDetailRequest(orderId, startId, endId,
                limit, channelType, bduss, context
        );
        LogUtil.lm("LuckyMoneyQueryDetailTransaction", request.toString());
        //发起请求
        final QueryDetailResponse response = (QueryDetailResponse) new LuckyMoneyQueryDetailProcessor(request).execute();
        LogUtil.lm("LuckyMoneyQueryDetailTransaction", response.toString());
        // The listener may be null. The response code is returned in either case.
        if (response.getCode() == LM_CHANNEL_CODE.RESULT_SUCCESS) {
            if (listener != null) {
                listener.onDetailSuccess(getTransactionId(), response.getMoney(), response.getMoneyStatus(),
                        response.getDetail(), response.getLikeExtension(),
                        response.isExistMoreItems(), response.getLikeStatus(), response.getOpenItems());
            }
        } else {
            if (listener != null) {
                listener.onFail(getTransactionId(), response.getCode(), response.getErrorMsg());
            }
        }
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
