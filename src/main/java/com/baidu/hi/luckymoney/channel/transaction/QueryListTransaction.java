/*
 * Fetches one page of a lucky-money list through LuckyMoneyQueryListProcessor in a single attempt
 * and reports to a QueryListCallback. The list type, page number, page size and year go into a
 * QueryListRequest unchanged. On RESULT_SUCCESS, the total count, best count, total money and
 * items go to onListSuccess. Any other code goes to onFail with the error message.
 */
package com.baidu.hi.luckymoney.channel.transaction;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.hi.luckymoney.channel.ChannelTransaction;
import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.callback.QueryListCallback;
import com.baidu.hi.luckymoney.channel.callback.TransactionListener;
import com.baidu.hi.luckymoney.channel.model.LM_QUERY_LIST_TYPE;
import com.baidu.hi.luckymoney.channel.model.LmChannelType;
import com.baidu.hi.luckymoney.channel.processor.LuckyMoneyQueryListProcessor;
import com.baidu.hi.luckymoney.channel.request.QueryListRequest;
import com.baidu.hi.luckymoney.channel.response.QueryListResponse;
import com.baidu.hi.utils.LogUtil;

/**
 * 查询列表
 */
public class QueryListTransaction extends ChannelTransaction {
    /**
     * 列表类型
     */
    private final LM_QUERY_LIST_TYPE listType;
    /**
     * 页码
     */
    private final int pageNum;
    /**
     * 页大小
     */
    private final int pageSize;
    /**
     * 年
     */
    private final int year;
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
    private final QueryListCallback listener;

    private final long timestamp;
    /**
     * Fixed at construction and returned by getTransactionId for every callback.
     */
    private final int hashCode;

    /**
     * 查询红包领取历史
     *
     * @param listType    列表类型
     * @param pageNum     页码
     * @param pageSize    页大小
     * @param year        年
     * @param channelType 渠道类型
     * @param bduss       用户凭证
     * @param context     上下文
     * @param listener    交易监听
     */
    public QueryListTransaction(final LM_QUERY_LIST_TYPE listType, final int pageNum, final int pageSize,
                                final int year,
                                final LmChannelType channelType,
                                final String bduss,
                                final Context context,
                                final QueryListCallback listener
    ) {
        this.listType = listType;
        this.pageNum = pageNum;
        this.pageSize = pageSize;
        this.year = year;
        this.channelType = channelType;
        this.bduss = bduss;
        this.context = context;
        this.listener = listener;

        timestamp = System.currentTimeMillis();
        this.hashCode = hashCode();
    }

    @Override
    public String getName() {
        // Example: a timestamp of 123 gives LuckyMoneyQueryListTransaction123.
        return "LuckyMoneyQueryListTransaction" + timestamp;
    }

    @Override
    protected boolean checkParameters() {
        // pageNum and pageSize must both be at least 1, so a page number of 0 is rejected. year is
        // not checked; zero or negative values pass through to the request.
        return listType != null
                && pageNum > 0
                && pageSize > 0
                && channelType != null
                && !TextUtils.isEmpty(bduss)
                && context != null;
    }

    @Override
    protected LM_CHANNEL_CODE performTransaction() {
        //组装请求
        final QueryListRequest request = new QueryListRequest(listType, pageNum, pageSize, year,
                channelType, bduss, context
        );
        LogUtil.lm("LuckyMoneyQueryListTransaction", request.toString());
        //发起请求
        final QueryListResponse response = (QueryListResponse) new LuckyMoneyQueryListProcessor(request).execute();
        LogUtil.lm("LuckyMoneyQueryListTransaction", response.toString());
        // The listener may be null. The response code is returned whether or not it was notified.
        if (response.getCode() == LM_CHANNEL_CODE.RESULT_SUCCESS) {
            if (listener != null) {
                listener.onListSuccess(getTransactionId(), response.getTotalCount(), response.getBestCount(),
                        response.getTotalMoney(), response.getItems());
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
