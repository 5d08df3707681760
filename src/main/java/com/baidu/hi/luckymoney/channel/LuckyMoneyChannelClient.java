/*
 * Entry point for lucky money operations. Each public operation has the shared
 * LuckyMoneyTransactionFlow build a ChannelTransaction from its arguments. The client submits it
 * to the ThreadPoolManager task queue and returns its transaction id, and outcomes arrive through
 * the callback or listener passed in. Subscriptions to server pushes are forwarded to the
 * ChannelPushDispatcher singleton. The client is a lazily created singleton whose factory starts
 * on the ONLINE channel.
 */
package com.baidu.hi.luckymoney.channel;

import android.content.Context;

import com.baidu.hi.luckymoney.channel.callback.ChannelCallback;
import com.baidu.hi.luckymoney.channel.callback.FinishLikeCallback;
import com.baidu.hi.luckymoney.channel.callback.LikeCallback;
import com.baidu.hi.luckymoney.channel.callback.PaymentListener;
import com.baidu.hi.luckymoney.channel.callback.QueryCertificationCallback;
import com.baidu.hi.luckymoney.channel.callback.QueryDetailCallback;
import com.baidu.hi.luckymoney.channel.callback.QueryListCallback;
import com.baidu.hi.luckymoney.channel.callback.RealOpenCallback;
import com.baidu.hi.luckymoney.channel.callback.RelayCallback;
import com.baidu.hi.luckymoney.channel.callback.TryOpenCallback;
import com.baidu.hi.luckymoney.channel.processor.TcpPayNotifyProcessor;
import com.baidu.hi.luckymoney.channel.model.LM_CHAT_TYPE;
import com.baidu.hi.luckymoney.channel.model.LM_PACKET_TYPE;
import com.baidu.hi.luckymoney.channel.model.LM_QUERY_LIST_TYPE;
import com.baidu.hi.luckymoney.channel.model.LM_SOURCE_TYPE;
import com.baidu.hi.luckymoney.channel.model.LM_TRY_OPEN_RESULT;
import com.baidu.hi.luckymoney.channel.model.LM_USER_TYPE;
import com.baidu.hi.luckymoney.channel.model.LmChannelType;
import com.baidu.hi.task2.UiTaskRunner;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.wallet.WALLET_PAY_STATUS;

/**
 * 外部抢红包请求管理类
 */
public class LuckyMoneyChannelClient {
    // 队列
    private UiTaskRunner taskQueue;

    /**
     * One factory serves every operation, so the channel type set through setChannel applies to
     * all callers of this singleton.
     */
    private LuckyMoneyTransactionFlow transactionFactory;

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile LuckyMoneyChannelClient INSTANCE = null;

    private LuckyMoneyChannelClient() {
        init();
    }

    /**
     * setChannel dereferences transactionFactory, so the factory must be created before the
     * channel is set.
     */
    private void init() {
        transactionFactory = new LuckyMoneyTransactionFlow();
        taskQueue = ThreadPoolManager.getInstance();
        setChannel(LmChannelType.ONLINE);
    }

    public static LuckyMoneyChannelClient getInstance() {
        // Construction errors are logged, not thrown, so this can return null. INSTANCE stays
        // null, and the next call tries to build the client again.
        try {
            if (INSTANCE == null) {
                synchronized (LuckyMoneyChannelClient.class) {
                    if (INSTANCE == null) {
                        INSTANCE = new LuckyMoneyChannelClient();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.lme("LuckyMoneyChannelClient", "Initiallizing ChannelClient Error.", e);
        }
        return INSTANCE;
    }

    public void setChannel(LmChannelType channelType) {
        // Only the factory stores the type; the client keeps no copy.
        transactionFactory.setChannelType(channelType);
    }

    /**
     * 发红包
     *
     * @return 交易ID
     */
    public int sendPacket(String receiver, LM_CHAT_TYPE chatType, long chatId, LM_PACKET_TYPE moneyType, int totalCount,
            int totalMoney, String message, LM_SOURCE_TYPE sourceType, LM_USER_TYPE userType, String accessToken,
            String extension, Context context, PaymentListener listener) {
        // The transaction is built on the caller's thread and then submitted. The returned id is
        // the one the transaction passes to its listener, for example in onFail.
        ChannelTransaction transaction = transactionFactory
                .createLuckyMoney(receiver, chatType, chatId, moneyType, totalCount, totalMoney, message, sourceType,
                        userType, accessToken, extension, context, listener);
        taskQueue.execute(transaction);
        return transaction.getTransactionId();
    }

    /**
     * 充值
     *
     * @return 事物ID
     */
    public int payPacket(String packetId, WALLET_PAY_STATUS payStatus, TcpPayNotifyProcessor payNotify,
            String accessToken, Context context, PaymentListener listener) {
        ChannelTransaction transaction = transactionFactory
                .payLuckyMoney(packetId, payStatus, payNotify, accessToken, context, listener);
        taskQueue.execute(transaction);
        return transaction.getTransactionId();

    }

    /**
     * 领取
     *
     * @return 事物ID
     */
    public int queryPacket(String packetId, LM_PACKET_TYPE moneyType, String accessToken,
            Context context, TryOpenCallback callback) {
        // Builds the transaction with tryOpenLuckyMoney and reports to a TryOpenCallback.
        // tryOpenPacket below takes an LM_TRY_OPEN_RESULT and builds the real-open transaction.
        ChannelTransaction transaction = transactionFactory
                .tryOpenLuckyMoney(packetId, moneyType, accessToken, context, callback);
        taskQueue.execute(transaction);
        return transaction.getTransactionId();
    }

    /**
     * 发起领取。
     *
     * @return 事物ID
     */
    public int tryOpenPacket(LM_TRY_OPEN_RESULT openResult, LM_USER_TYPE userType, String accessToken,
            String receiveScene, String extendRelationShip, Context context, RealOpenCallback callback) {
        // Builds the transaction with realOpenLuckyMoney from a try-open result, reporting to a
        // RealOpenCallback.
        ChannelTransaction transaction = transactionFactory
                .realOpenLuckyMoney(openResult, userType, accessToken, receiveScene, extendRelationShip, context,
                        callback);
        taskQueue.execute(transaction);
        return transaction.getTransactionId();
    }

    /**
     * 查询红包明细。
     *
     * @return 事物ID
     */
    public int queryDetail(String packetId, long offset, long num, int actionId, String accessToken, Context context,
            QueryDetailCallback callback) {
        // offset, num and actionId are passed to the factory unchanged.
        ChannelTransaction transaction = transactionFactory
                .queryLuckyMoneyDetail(packetId, offset, num, actionId, accessToken, context, callback);
        taskQueue.execute(transaction);
        return transaction.getTransactionId();
    }

    /**
     * 查询红包列表。
     *
     * @return 事物ID
     */
    public int queryPacketList(LM_QUERY_LIST_TYPE queryType, int offset, int count, int actionId, String accessToken,
            Context context, QueryListCallback callback) {
        ChannelTransaction transaction = transactionFactory
                .queryLuckyMoneyList(queryType, offset, actionId, count, accessToken, context, callback);
        taskQueue.execute(transaction);
        return transaction.getTransactionId();
    }

    /**
     * 添加Callback
     */
    public void addListener(ChannelCallback listener) {
        // ChannelPushDispatcher.addListener is package-private, so code outside the package
        // subscribes through this method. A callback added twice is kept once.
        ChannelPushDispatcher.getInstance().addListener(listener);
    }

    /**
     * 删除Callback
     */
    public void removeListener(ChannelCallback listener) {
        // Matching uses equals on the dispatcher's list; removing a callback that was never added
        // does nothing.
        ChannelPushDispatcher.getInstance().removeListener(listener);
    }

    /**
     * 认证
     *
     * @return 事物ID
     */
    public int openPacket(Context context, long msgId, QueryCertificationCallback callback, String extend) {
        // Builds a certification query transaction for message msgId with queryCertification,
        // reporting to a QueryCertificationCallback.
        ChannelTransaction transaction = transactionFactory.queryCertification(context, msgId, callback, extend);
        taskQueue.execute(transaction);
        return transaction.getTransactionId();
    }

    /**
     * 点赞红包
     *
     * @param openResult 拆红包结果
     * @param userType 用户类型
     * @param accessToken 用户信息token
     * @param extendRelationship 扩展信息
     * @return 事件编号
     */
    public int tryOpenInChat(LM_TRY_OPEN_RESULT openResult, LM_USER_TYPE userType, String accessToken,
            String extendRelationship, LM_CHAT_TYPE chatType, long chatId, String Lid,
            String receiveScene, Context context, LikeCallback callback) {
        // Builds a like transaction with likeLuckyMoney. Unlike tryOpenPacket, it also carries
        // chatType, chatId and Lid.
        ChannelTransaction transaction = transactionFactory
                .likeLuckyMoney(openResult, userType, accessToken, extendRelationship, chatType,
                        chatId, Lid, receiveScene, context, callback);
        taskQueue.execute(transaction);
        return transaction.getTransactionId();
    }

    /**
     * 红包转发
     *
     * @param userType 用户类型
     * @param Lid 发红包用户LID
     * @param moneyID 红包ID
     * @param chatType 会话类型
     * @param chatId 会话ID
     * @param targetType 转发的目标会话类型
     * @param targetId 转发的目标会话ID
     * @param accessToken uidToke
     * @param context 内容
     * @param callback 回调
     * @return id
     */
    public int shareMoney(LM_USER_TYPE userType, String Lid, String moneyID, LM_CHAT_TYPE chatType, long chatId,
            LM_CHAT_TYPE targetType, long targetId, String accessToken, Context context, RelayCallback callback) {
        // Builds the relay transaction with relayLuckyMoney, passing both the source chat and the
        // target chat.
        ChannelTransaction transaction = transactionFactory
                .relayLuckyMoney(userType, Lid, moneyID, chatType, chatId, targetType, targetId, accessToken,
                        context, callback);
        taskQueue.execute(transaction);
        return transaction.getTransactionId();
    }

    /**
     * 结束点赞的请求
     *
     * @return 事物ID
     */
    public int finishLike(String moneyID, String accessToken, Context context, FinishLikeCallback callback) {
        // Needs only the money id and token; the transaction comes from finishLikeLuckyMoney.
        ChannelTransaction transaction = transactionFactory.finishLikeLuckyMoney(moneyID, accessToken, context,
                callback);
        taskQueue.execute(transaction);
        return transaction.getTransactionId();
    }
}
