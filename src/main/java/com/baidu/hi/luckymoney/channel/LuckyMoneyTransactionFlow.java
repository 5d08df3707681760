package com.baidu.hi.luckymoney.channel;

import android.content.Context;

import com.baidu.hi.luckymoney.channel.callback.FinishLikeCallback;
import com.baidu.hi.luckymoney.channel.callback.LikeCallback;
import com.baidu.hi.luckymoney.channel.callback.PaymentListener;
import com.baidu.hi.luckymoney.channel.callback.QueryCertificationCallback;
import com.baidu.hi.luckymoney.channel.callback.QueryDetailCallback;
import com.baidu.hi.luckymoney.channel.callback.QueryListCallback;
import com.baidu.hi.luckymoney.channel.callback.RealOpenCallback;
import com.baidu.hi.luckymoney.channel.callback.RelayCallback;
import com.baidu.hi.luckymoney.channel.callback.TryOpenCallback;
import com.baidu.hi.luckymoney.channel.transaction.CreateTransaction;
import com.baidu.hi.luckymoney.channel.transaction.LikeOpenTransaction;
import com.baidu.hi.luckymoney.channel.transaction.LikeTransaction;
import com.baidu.hi.luckymoney.channel.transaction.OpenTransaction;
import com.baidu.hi.luckymoney.channel.transaction.QueryCertificationTransaction;
import com.baidu.hi.luckymoney.channel.transaction.QueryDetailTransaction;
import com.baidu.hi.luckymoney.channel.transaction.QueryListTransaction;
import com.baidu.hi.luckymoney.channel.transaction.RealCreateTransaction;
import com.baidu.hi.luckymoney.channel.transaction.RelayTransaction;
import com.baidu.hi.luckymoney.channel.transaction.TryopenTransaction;
import com.baidu.hi.luckymoney.channel.processor.TcpPayNotifyProcessor;
import com.baidu.hi.luckymoney.channel.model.LM_CHAT_TYPE;
import com.baidu.hi.luckymoney.channel.model.LM_PACKET_TYPE;
import com.baidu.hi.luckymoney.channel.model.LM_QUERY_LIST_TYPE;
import com.baidu.hi.luckymoney.channel.model.LM_SOURCE_TYPE;
import com.baidu.hi.luckymoney.channel.model.LM_TRY_OPEN_RESULT;
import com.baidu.hi.luckymoney.channel.model.LM_USER_TYPE;
import com.baidu.hi.luckymoney.channel.model.LmChannelType;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.wallet.WALLET_PAY_STATUS;

/**
 * @desc: 构造多种类型的收付款事务
 */
class LuckyMoneyTransactionFlow {
    //扩展付款通道表征字段
    private LmChannelType channelType;

    /**
     * set payChannelType
     *
     * @param type LmChannelType afterChange
     */
    void setChannelType(LmChannelType type) {
        // Every factory below passes the current channelType into the transaction it builds, so a
        // change here affects only transactions created afterwards. Until this is called,
        // channelType is null.
        channelType = type;
    }

    /**
     * @param mChatID     chatID
     * @param chatType    chatType
     * @param receiveUid  receiveUid
     * @param pktType     pktType
     * @param moneyType   moneyType
     * @param fen         fen
     * @param greetings   greetings
     * @param authType    authType
     * @param commitType  commitType
     * @param commitName  commitName
     * @param transParam  transParam
     * @param mContext    mContext
     * @param param       param
     */
    ChannelTransaction createLuckyMoney(final String mChatID,
                                        final LM_CHAT_TYPE chatType,
                                        final long receiveUid,
                                        final LM_PACKET_TYPE pktType,
                                        final int moneyType,
                                        final int fen,
                                        final String greetings,
                                        final LM_SOURCE_TYPE authType,
                                        final LM_USER_TYPE commitType,
                                        final String commitName,
                                        final String transParam,
                                        final Context mContext,
                                        final PaymentListener param) {
        // Each call builds a new CreateTransaction; channelType goes in between commitName and
        // transParam, not in the caller's parameter order.
        LogUtil.lm("LuckyMoneyTransactionFlow", "Create a LuckyMoney.");
        return new CreateTransaction(mChatID, chatType, receiveUid, pktType, moneyType, fen,
                greetings, authType, commitType, commitName, channelType, transParam, mContext, param);
    }

    /**
     * 支付、确认、创建红包
     *
     * @param sign        sign
     * @param status      status
     * @param mNotifyInfo mNotifyInfo
     * @param transParam  transParam
     * @param mActivity   mActivity
     * @param param       param
     */
    ChannelTransaction payLuckyMoney(final String sign,
                                     final WALLET_PAY_STATUS status,
                                     final TcpPayNotifyProcessor mNotifyInfo,
                                     final String transParam,
                                     final Context mActivity,
                                     final PaymentListener param) {
        // The payment step builds a RealCreateTransaction, separate from the CreateTransaction
        // made by createLuckyMoney. The status and sign come from the wallet and the notify
        // processor.
        LogUtil.lm("LuckyMoneyTransactionFlow", "Pay and confirm LuckyMoney.");
        return new RealCreateTransaction(sign, status, channelType, mNotifyInfo, transParam, mActivity, param);
    }

    /**
     * @param sign        sign
     * @param pktType     pktType
     * @param transParam  transParam
     * @param mActivity   mActivity
     * @param mTryOpenCb  mTryOpenCb
     */
    ChannelTransaction tryOpenLuckyMoney(final String sign,
                                         final LM_PACKET_TYPE pktType,
                                         final String transParam,
                                         final Context mActivity,
                                         final TryOpenCallback mTryOpenCb) {
        // channelType goes in right after pktType. The constructor takes several String arguments
        // by position, so reordering them compiles silently.
        LogUtil.lm("LuckyMoneyTransactionFlow", "Try open a LuckyMoney. " + sign);
        return new TryopenTransaction(sign, pktType, channelType, transParam, mActivity, mTryOpenCb);
    }

    /**
     * @param status      status
     * @param mAccountID  accountID
     * @param sign        sign
     * @param ticket      ticket
     * @param transParam  transParam
     * @param mActivity   mActivity
     * @param param       param
     */
    ChannelTransaction realOpenLuckyMoney(
            final LM_TRY_OPEN_RESULT status,
            final LM_USER_TYPE mAccountID,
            final String sign,
            final String ticket,
            final String transParam,
            final Context mActivity,
            final RealOpenCallback param) {
        // mAccountID is an LM_USER_TYPE here, not a numeric id. channelType is inserted between
        // ticket and transParam.
        LogUtil.lm("LuckyMoneyTransactionFlow", "Real open a LuckyMoney. " + ticket);
        return new OpenTransaction(status, mAccountID, sign, ticket, channelType, transParam, mActivity, param);
    }

    /**
     * @param sign        sign
     * @param chatId      chatId
     * @param senderUid   senderUid
     * @param pageIndex   pageIndex
     * @param transParam  transParam
     * @param mActivity   mActivity
     * @param param       param
     */
    ChannelTransaction queryLuckyMoneyDetail(final String sign,
                                             final long chatId,
                                             final long senderUid,
                                             final int pageIndex,
                                             final String transParam,
                                             final Context mActivity,
                                             final QueryDetailCallback param) {
        // The constructor receives chatId and senderUid as longs next to each other, so swapping
        // them would still compile.
        LogUtil.lm("LuckyMoneyTransactionFlow", "Query the detail of a LuckyMoney. " + sign);
        return new QueryDetailTransaction(sign, chatId, senderUid, pageIndex, channelType, transParam, mActivity, param);
    }

    /**
     * @param listType    listType
     * @param pageIndex   pageIndex
     * @param pageSize    pageSize
     * @param count       count
     * @param transParam  transParam
     * @param mContext    mContext
     * @param param       param
     */
    ChannelTransaction queryLuckyMoneyList(final LM_QUERY_LIST_TYPE listType,
                                           final int pageIndex,
                                           final int pageSize,
                                           final int count,
                                           final String transParam,
                                           final Context mContext,
                                           final QueryListCallback param) {
        // pageIndex, pageSize and count are all ints passed by position. Their order must match
        // the QueryListTransaction constructor.
        LogUtil.lm("LuckyMoneyTransactionFlow", "Query the LuckyMoney List.");
        return new QueryListTransaction(listType, pageIndex, pageSize, count, channelType, transParam,
                mContext, param);
    }

    /**
     * @param mActivity   mActivity
     * @param mAccountID  accountID
     * @param param       param
     * @param transParam  transParam
     */
    ChannelTransaction queryCertification(final Context mActivity, final long mAccountID,
                                          final QueryCertificationCallback param,
                                          final String transParam) {
        // The callback is passed before transParam, the reverse of this method's parameter order,
        // with channelType ahead of both.
        LogUtil.lm("LuckyMoneyTransactionFlow", "Query Luck Money Certification.");
        return new QueryCertificationTransaction(mActivity, mAccountID, channelType, param, transParam);
    }

    /**
     * @param status      status
     * @param mAccountID  accountID
     * @param sign        sign
     * @param ticket      ticket
     * @param chatType    chatType
     * @param chatId      chatId
     * @param parseTime   parseTime
     * @param transParam  transParam
     * @param mActivity   mActivity
     * @param param       param
     */
    ChannelTransaction likeLuckyMoney(
            final LM_TRY_OPEN_RESULT status,
            final LM_USER_TYPE mAccountID,
            final String sign,
            final String ticket,
            final LM_CHAT_TYPE chatType,
            final long chatId,
            final String parseTime,
            final String transParam,
            final Context mActivity,
            final LikeCallback param) {
        // Liking builds a LikeOpenTransaction. finishLikeLuckyMoney builds a different class,
        // LikeTransaction.
        LogUtil.lm("LuckyMoneyTransactionFlow", "Like a LuckyMoney. " + ticket);
        return new LikeOpenTransaction(status, mAccountID, sign, ticket, chatType, chatId,
                parseTime, channelType, transParam, mActivity, param);
    }

    /**
     * @param mAccountID        AccountID
     * @param ticket            ticket
     * @param sign              sign
     * @param chatType          chatType
     * @param chatId            chatId
     * @param targetChatType    targetChatType
     * @param targetChatId      targetChatId
     * @param mExtra            mExtra
     * @param mActivity         mActivity
     * @param fen               fen
     */
    ChannelTransaction relayLuckyMoney(
            final LM_USER_TYPE mAccountID,
            final String ticket,
            final String sign,
            final LM_CHAT_TYPE chatType,
            final long chatId,
            final LM_CHAT_TYPE targetChatType,
            final long targetChatId,
            final String mExtra,
            final Context mActivity,
            final RelayCallback fen) {
        // The RelayCallback parameter is named fen. It is passed last, after mActivity, as the
        // relay callback. chatType/chatId name the source chat and targetChatType/targetChatId the
        // destination.
        LogUtil.lm("LuckyMoneyTransactionFlow", "Relay a LuckyMoney. " + sign);
        return new RelayTransaction(mAccountID, ticket, sign, chatType, chatId,
                targetChatType, targetChatId, channelType, mExtra, mActivity, fen);
    }

    /**
     * @param sign sign
     * @param mExtra mExtra
     * @param mActivity context
     * @param fen 回调
     */
    ChannelTransaction finishLikeLuckyMoney(
        final String sign, final String mExtra, final Context mActivity, final FinishLikeCallback fen) {
        // Builds a LikeTransaction with only the sign, the channel type, mExtra and the callback.
        LogUtil.lm("LuckyMoneyTransactionFlow", "finish a like LuckyMoney. " + sign);
        return new LikeTransaction(sign, channelType, mExtra, mActivity, fen);
    }
}
