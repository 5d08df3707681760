/*
 * Finishes creating a lucky money after the wallet reports how payment ended, confirming the
 * creation through a pay notification. performTransaction first tells the PaymentListener that
 * payment finished, then branches on the wallet status. For success or still-paying, it takes the
 * notification that the TcpPayNotifyProcessor already holds or obtains one. When that notification
 * does not match the order, it falls back to querying the creation status from the server. Cancel
 * and every other status fail at once. Every path passes the processor to
 * LuckyMoneyChannelClient.removeListener, so the processor is state shared with the client.
 */
package com.baidu.hi.luckymoney.channel.transaction;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.hi.luckymoney.channel.ChannelTransaction;
import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.LuckyMoneyChannelClient;
import com.baidu.hi.luckymoney.channel.callback.PaymentListener;
import com.baidu.hi.luckymoney.channel.callback.TransactionListener;
import com.baidu.hi.luckymoney.channel.processor.LuckyMoneyQueryCreateStatusProcessor;
import com.baidu.hi.luckymoney.channel.processor.TcpPayNotifyProcessor;
import com.baidu.hi.luckymoney.channel.request.QueryCreateStatusRequest;
import com.baidu.hi.luckymoney.channel.response.QueryCreateStatusResponse;
import com.baidu.hi.luckymoney.channel.model.LM_MONEY_STATUS;
import com.baidu.hi.luckymoney.channel.model.LmChannelType;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyPayNotify;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.wallet.WALLET_PAY_STATUS;

/**
 * 实际创建红包事务。
 *
 */
public class RealCreateTransaction extends ChannelTransaction {
    private final WALLET_PAY_STATUS payStatus;
    private final LmChannelType channelType;
    private final String orderId;
    /**
     * Supplies the pay notification; performTransaction passes it to
     * LuckyMoneyChannelClient.removeListener on every path, including the exception path.
     */
    private final TcpPayNotifyProcessor payNotifyWaiter;
    private final String bduss;
    private final Context context;
    private final PaymentListener callback;

    private final long timestamp;
    private final int hashCode;

    public RealCreateTransaction(String orderId, WALLET_PAY_STATUS payStatus,
            LmChannelType channelType, TcpPayNotifyProcessor payNotifyWaiter,
            String bduss, Context context, PaymentListener callback) {
        this.orderId = orderId;
        this.callback = callback;
        this.payStatus = payStatus;
        this.channelType = channelType;
        this.payNotifyWaiter = payNotifyWaiter;
        this.bduss = bduss;
        this.context = context;

        this.timestamp = System.currentTimeMillis();
        // Captured once at construction, so getTransactionId returns the same value for every
        // callback of this transaction.
        this.hashCode = hashCode();
    }

    @Override
    public String getName() {
        return "LuckyMoneyRealCreateTransaction" + timestamp;
    }

    @Override
    protected boolean checkParameters() {
        return !TextUtils.isEmpty(orderId) && payStatus != null && payNotifyWaiter != null
                && channelType != null && !TextUtils.isEmpty(bduss) && context != null;
    }

    @Override
    protected LM_CHANNEL_CODE performTransaction() {
        LogUtil.lm("LuckyMoneyRealCreateTransaction", "Wallet notify pay finished.");
        if (callback != null) {
            // Fires before the status is examined, so the listener hears that payment finished
            // even when the outcome turns out to be a cancel or an error.
            callback.onPayFinished(getTransactionId(), orderId);
        }
        LM_CHANNEL_CODE result;
        // checkParameters requires payStatus to be non-null. PAYING is handled exactly like
        // SUCCESS and goes on to look for the server notification.
        switch (payStatus) {
            case SUCCESS:
            case PAYING:
                LogUtil.lm("LuckyMoneyRealCreateTransaction", "Wallet Pay Success.");
                try {
                    // getResult may already hold a notification that was received earlier; only
                    // when it returns null is execute called to obtain one.
                    LuckyMoneyPayNotify payNotify = (LuckyMoneyPayNotify) payNotifyWaiter.getResult();
                    if (null == payNotify) {
                        LogUtil.lm("LuckyMoneyRealCreateTransaction", "Try to waiting for PayNotify.");

                        payNotify = (LuckyMoneyPayNotify) payNotifyWaiter.execute();
                    } else {
                        LogUtil.lm("LuckyMoneyRealCreateTransaction", "Already got PayNotify.");
                    }

                    LogUtil.lm("LuckyMoneyRealCreateTransaction", "Remove Event Message Listener for PayNotify.");
                    // The listener is removed as soon as a notification is in hand, before the
                    // notification is checked, so the fallback query below runs with it already
                    // removed.
                    LuckyMoneyChannelClient.getInstance().removeListener(payNotifyWaiter);
                    // All three conditions must hold: a success code, a non-empty money id, and
                    // that id equal to orderId. For example, orderId "A" with a notification
                    // carrying moneyId "B" fails the match and takes the query path.
                    if (payNotify.getCode() == LM_CHANNEL_CODE.RESULT_SUCCESS
                            && !TextUtils.isEmpty(payNotify.getMoneyId())
                            && payNotify.getMoneyId().equals(orderId)) {
                        LogUtil.lm("LuckyMoneyRealCreateTransaction", "Get the right PayNotify, notify user the luckyMoney ID.");
                        if (callback != null) {
                            // A matching notification reports the money as UNFINISHED directly,
                            // without asking the server for its status.
                            callback.onSuccess(getTransactionId(), payNotify.getMoneyId(),
                                    LM_MONEY_STATUS.UNFINISHED);
                        }
                        result = LM_CHANNEL_CODE.RESULT_SUCCESS;
                    } else {
                        LogUtil.lm("LuckyMoneyRealCreateTransaction", "Get the wrong PayNotify. " + payNotify.getCode());
                        // 推送结果不符，改为查询红包创建状态
                        QueryCreateStatusRequest statusRequest = new QueryCreateStatusRequest(
                                orderId, channelType, bduss, context);
                        LogUtil.lm("LuckyMoneyRealCreateTransaction", statusRequest.toString());
                        QueryCreateStatusResponse queryCreateStatusResponse =
                                (QueryCreateStatusResponse) new LuckyMoneyQueryCreateStatusProcessor(statusRequest).execute();
                        LogUtil.lm("LuckyMoneyRealCreateTransaction", queryCreateStatusResponse.toString());
                        // On success, orderId and the queried money status go to onSuccess;
                        // otherwise the query's own code and error message go to onFail. The query
                        // code is returned either way.
                        if (queryCreateStatusResponse.getCode() == LM_CHANNEL_CODE.RESULT_SUCCESS) {
                            if (callback != null) {
                                callback.onSuccess(getTransactionId(), orderId,
                                        queryCreateStatusResponse.getMoneyStatus());
                            }
                        } else {
                            if (callback != null) {
                                callback.onFail(getTransactionId(), queryCreateStatusResponse.getCode(),
                                        queryCreateStatusResponse.getErrorMsg());
                            }
                        }
                        result = queryCreateStatusResponse.getCode();
                    }
                } catch (Exception e) {
                    // Any exception thrown while obtaining or checking the notification, or during
                    // the fallback query, ends as LOCAL_EXCEPTION_ERROR, and the constant's name
                    // is used as the message.
                    LogUtil.lme("LuckyMoneyRealCreateTransaction", "Pay Result Error.", e);
                    if (callback != null) {
                        callback.onFail(getTransactionId(),
                                LM_CHANNEL_CODE.LOCAL_EXCEPTION_ERROR,
                                LM_CHANNEL_CODE.LOCAL_EXCEPTION_ERROR.getName());
                    }
                    LogUtil.lm("LuckyMoneyRealCreateTransaction", "Remove Event Message Listener for PayNotify.");
                    // Removal is repeated here because the exception may have been thrown before
                    // the removal in the try block ran.
                    LuckyMoneyChannelClient.getInstance().removeListener(payNotifyWaiter);
                    result = LM_CHANNEL_CODE.LOCAL_EXCEPTION_ERROR;
                }
                break;
            // A cancel skips the notification entirely and passes the wallet status message to
            // onFail under LOCAL_WALLET_CANCELLED.
            case CANCEL:
                LogUtil.lm("LuckyMoneyRealCreateTransaction", "Local Wallet Cancelled. " + payStatus);

                if (callback != null) {
                    callback.onFail(getTransactionId(), LM_CHANNEL_CODE.LOCAL_WALLET_CANCELLED,
                            payStatus.getMsg());
                }
                LogUtil.lm("LuckyMoneyRealCreateTransaction", "Remove Event Message Listener for PayNotify.");
                LuckyMoneyChannelClient.getInstance().removeListener(payNotifyWaiter);
                result = LM_CHANNEL_CODE.LOCAL_WALLET_CANCELLED;
                break;
            // Any status other than SUCCESS, PAYING and CANCEL lands here and is reported as
            // LOCAL_WALLET_ERROR with the status message.
            default:
                LogUtil.lm("LuckyMoneyRealCreateTransaction", "Local Wallet Error. " + payStatus);

                if (callback != null) {
                    callback.onFail(getTransactionId(), LM_CHANNEL_CODE.LOCAL_WALLET_ERROR,
                            payStatus.getMsg());
                }
                LogUtil.lm("LuckyMoneyRealCreateTransaction", "Remove Event Message Listener for PayNotify.");
                LuckyMoneyChannelClient.getInstance().removeListener(payNotifyWaiter);
                result = LM_CHANNEL_CODE.LOCAL_WALLET_ERROR;
                break;
        }

        return result;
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
