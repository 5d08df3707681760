/*
 * Asks the server whether a user is certified for the lucky-money channel and routes the answer to
 * a QueryCertificationCallback. The constructor only stores its inputs and the creation time.
 * performTransaction builds a QueryCertificationRequest, runs it synchronously through
 * CertificationProcessor, picks one of three callback methods from the response and returns the
 * response code. The other overrides supply the listener, the id and the name for
 * ChannelTransaction's hooks.
 */
package com.baidu.hi.luckymoney.channel.transaction;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.hi.luckymoney.channel.ChannelTransaction;
import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.callback.QueryCertificationCallback;
import com.baidu.hi.luckymoney.channel.callback.TransactionListener;
import com.baidu.hi.luckymoney.channel.processor.CertificationProcessor;
import com.baidu.hi.luckymoney.channel.request.QueryCertificationRequest;
import com.baidu.hi.luckymoney.channel.response.QueryCertificationResponse;
import com.baidu.hi.luckymoney.channel.model.LmChannelType;
import com.baidu.hi.utils.LogUtil;

/**
 * 查询资格事务。
 *
 */
public class QueryCertificationTransaction extends ChannelTransaction {
    private final long uid;
    private final Context context;
    private final LmChannelType channelType;
    private final QueryCertificationCallback callback;
    private final String bduss;

    /**
     * Creation time in milliseconds, used only to tell instances apart in getName.
     */
    private final long timestamp;

    public QueryCertificationTransaction(Context context, long uid, LmChannelType channelType,
                                         QueryCertificationCallback callback, String bduss) {
        this.uid = uid;
        this.context = context;
        this.channelType = channelType;
        this.callback = callback;
        this.bduss = bduss;

        this.timestamp = System.currentTimeMillis();
    }

    @Override
    protected LM_CHANNEL_CODE performTransaction() {
        QueryCertificationRequest request = new QueryCertificationRequest(context, uid,
                channelType, bduss);
        LogUtil.lm("LuckyMoneyQueryCertificationTransaction", request.toString());
        QueryCertificationResponse response = (QueryCertificationResponse)
                new CertificationProcessor(request).execute();
        LogUtil.lm("LuckyMoneyQueryCertificationTransaction", response.toString());
        // A failed real-name check is tested before isSuccess, so it takes priority even if the
        // response would also count as a success; only onAuthFail receives the certification
        // details.
        if (response.isTrueNameAuthFailed()) {
            if (callback != null) {
                callback.onAuthFail(getTransactionId(), response.getCode(), response.getCertification());
            }
        } else {
            if (response.isSuccess()) {
                if (callback != null) {
                    callback.onAuthSuccess(getTransactionId(), response.getCode());
                }
            } else {
                if (callback != null) {
                    callback.onFail(getTransactionId(), response.getCode(), response.getErrorMsg());
                }
            }
        }
        // The response code is returned on every branch, so the caller gets the same code that the
        // callback received.
        return response.getCode();
    }

    @Override
    protected boolean checkParameters() {
        // A zero uid and a null or empty bduss are rejected; callback is required here even though
        // performTransaction still guards each callback call.
        return context != null && callback != null && uid != 0 && channelType != null
                && !TextUtils.isEmpty(bduss);
    }

    @Override
    protected int getTransactionId() {
        // Unlike the sibling transactions, this is computed on each call rather than stored in a
        // field at construction.
        return hashCode();
    }

    @Override
    protected TransactionListener getListener() {
        return callback;
    }

    @Override
    public String getName() {
        return "LuckyMoneyQueryCertificationTransaction@" + timestamp;
    }
}
