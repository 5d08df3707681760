/*
 * Creates a lucky-money packet order on the server and then drives its payment. performTransaction
 * registers a TcpPayNotifyProcessor with the shared LuckyMoneyChannelClient and sends a
 * CreateRequest built from the constructor's values. On a usable response it stores the returned
 * money id as orderId and starts payment. onPayResult is reached either from the wallet through
 * PayCallBack or directly for non-online channels, and it forwards the order, the parsed pay
 * status and that same processor to the client's payPacket. orderId and payListener are the state
 * the two methods share, so onPayResult depends on performTransaction having run first.
 */
package com.baidu.hi.luckymoney.channel.transaction;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.android.pay.PayCallBack;
import com.baidu.hi.luckymoney.channel.ChannelTransaction;
import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.LuckyMoneyChannelClient;
import com.baidu.hi.luckymoney.channel.callback.PaymentListener;
import com.baidu.hi.luckymoney.channel.callback.TransactionListener;
import com.baidu.hi.luckymoney.channel.model.LM_CHAT_TYPE;
import com.baidu.hi.luckymoney.channel.model.LM_PACKET_TYPE;
import com.baidu.hi.luckymoney.channel.model.LM_SOURCE_TYPE;
import com.baidu.hi.luckymoney.channel.model.LM_USER_TYPE;
import com.baidu.hi.luckymoney.channel.model.LmChannelType;
import com.baidu.hi.luckymoney.channel.processor.LuckyMoneyCreateProcessor;
import com.baidu.hi.luckymoney.channel.processor.TcpPayNotifyProcessor;
import com.baidu.hi.luckymoney.channel.request.CreateRequest;
import com.baidu.hi.luckymoney.channel.response.CreateResponse;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.wallet.WALLET_PAY_STATUS;
import com.baidu.hi.wallet.WalletManager;

/**
 * 发红包
 */
public class CreateTransaction extends ChannelTransaction implements PayCallBack {
    /**
     * Created and registered at the start of performTransaction. It is removed there only when
     * order creation fails; otherwise it is handed to payPacket in onPayResult.
     */
    private TcpPayNotifyProcessor payListener;

    /**
     * 会话ID
     */
    private final String chatId;
    /**
     * 会话类型
     */
    private final LM_CHAT_TYPE chatType;
    /**
     * 红包ID
     */
    private final long packetId;
    /**
     * 红包类型
     */
    private final LM_PACKET_TYPE packetType;
    /**
     * 红包总金额
     */
    private final int amount;
    /**
     * 红包总数
     */
    private final int count;
    private final String sourceId;//组群ID
    /**
     * 来源类型
     */
    private final LM_SOURCE_TYPE sourceType;
    /**
     * 用户类型
     */
    private final LM_USER_TYPE userType;
    /**
     * 接收者ID
     */
    private final String receiverId;
    /**
     * 红包文本
     */
    private final String message;
    /**
     * 渠道类型
     */
    private final LmChannelType channelType;
    /**
     * 用户登录信息
     */
    private final String bduss;//用户登录信息
    /**
     * 上下文
     */
    private final Context context;
    /**
     * May be null. Both direct notifications in this class check it first, and it is also passed
     * on unchanged to payPacket.
     */
    private final PaymentListener listener;

    /**
     * 红包ID
     */
    private String orderId;

    private final long timestamp;
    /**
     * Fixed at construction, so getTransactionId gives the same number to every callback of this
     * transaction.
     */
    private final int hashCode;

    /**
     * 创建交易请求
     *
     * @param chatId      会话ID
     * @param chatType    会话类型
     * @param packetId    红包ID
     * @param packetType  红包类型
     * @param amount      红包总金额
     * @param count       红包数量
     * @param sourceId    组群ID
     * @param sourceType  来源类型
     * @param userType    目标用户
     * @param message     红包消息
     * @param channelType 渠道类型
     * @param bduss       用户凭证
     * @param context     上下文
     * @param listener    交易监听
     */
    public CreateTransaction(final String chatId, final LM_CHAT_TYPE chatType,
                             final long packetId, final LM_PACKET_TYPE packetType,
                             final int amount, final int count,
                             final String sourceId, final LM_SOURCE_TYPE sourceType,
                             final LM_USER_TYPE userType, final String message,
                             final LmChannelType channelType,
                             final String bduss, final Context context,
                             final PaymentListener listener) {
        this.chatId = chatId;
        this.chatType = chatType;
        this.packetId = packetId;
        this.packetType = packetType;
        this.amount = amount;
        this.count = count;
        this.sourceId = sourceId;
        this.sourceType = sourceType;
        this.userType = userType;
        // The receiver id is copied from sourceId rather than taken from its own argument.
        this.receiverId = sourceId;
        this.message = message;
        this.channelType = channelType;
        this.bduss = bduss;
        this.context = context;
        this.listener = listener;

        // Sent in the create request and appended to the name from getName.
        this.timestamp = System.currentTimeMillis();
        // hashCode() is not overridden in this class, so this stores whatever the inherited method
        // returns. The field and the method share a name but do not clash.
        this.hashCode = this.hashCode();
    }

    @Override
    protected boolean checkParameters() {
        // Returns false if chatId or bduss is empty, if any enum or the context is null, or if
        // packetId, amount or count is zero or less. sourceId, message and listener are not
        // checked, so they may be empty or null.
        return !TextUtils.isEmpty(chatId)
                && chatType != null
                && packetId > 0
                && packetType != null
                && amount > 0
                && count > 0
                && sourceType != null
                && channelType != null
                && userType != null
                && !TextUtils.isEmpty(bduss)
                && context != null;
    }

    @Override
    public String getName() {
        // Example: a timestamp of 123 gives LuckyMoneyCreateTransaction123. Two instances made in
        // the same millisecond get the same name.
        return "LuckyMoneyCreateTransaction" + timestamp;
    }

    @Override
    protected LM_CHANNEL_CODE performTransaction() {
        LogUtil.lm("LuckyMoneyCreateTransaction", "Register Event Message Listener for PayNotify.");
        //注册Listener
        payListener = new TcpPayNotifyProcessor();
        LuckyMoneyChannelClient.getInstance().addListener(payListener);
        //组装请求
        final CreateRequest request = new CreateRequest(chatId, chatType, packetId,
                packetType, amount, count, sourceId, sourceType, timestamp, userType,
                receiverId, message, channelType, bduss, context
        );
        LogUtil.lm("LuckyMoneyCreateTransaction", request.toString());
        //发起请求
        final CreateResponse response = (CreateResponse) new LuckyMoneyCreateProcessor(request).execute();
        LogUtil.lm("LuckyMoneyCreateTransaction", response.toString());
        // Three conditions must all hold: a RESULT_SUCCESS code, a money id and cash desk params.
        // A success code with either string empty still takes the failure branch, and onFail then
        // receives that success code.
        if (response.getCode() == LM_CHANNEL_CODE.RESULT_SUCCESS
                && !TextUtils.isEmpty(response.getMoneyId())
                && !TextUtils.isEmpty(response.getCashDeskParams())) {
            //创建订单成功
            this.orderId = response.getMoneyId();

            LogUtil.lm("LuckyMoneyCreateTransaction", "Notify create order success.");
            if (listener != null) {
                listener.onCreateOrderSuccess(getTransactionId(), this.orderId);
            }

            LogUtil.lm("LuckyMoneyCreateTransaction", "Create LuckyMoney Order Success. Try to pay the order.");

            LogUtil.lm("LuckyMoneyCreateTransaction", "Start to do pay.");
            // Only the ONLINE channel goes through the wallet. doPay gets this object as its
            // PayCallBack, so the wallet's result arrives in onPayResult.
            if (channelType == LmChannelType.ONLINE) {
                //支付
                WalletManager.getInstance().initWallet(context);
                WalletManager.getInstance().doPay(context, response.getCashDeskParams(), this);
            } else {
                // Other channels skip the wallet and pass result code 1 with an empty message
                // directly to onPayResult, on the current thread.
                onPayResult(1, "");
            }
        } else {
            //移除Listener
            LogUtil.lm("LuckyMoneyCreateTransaction", "Remove Event Message Listener for PayNotify.");
            // Unregisters the processor added at the start, because no payment step follows a
            // failed creation.
            LuckyMoneyChannelClient.getInstance().removeListener(payListener);
            LogUtil.lm("LuckyMoneyCreateTransaction", "Create LuckyMoney Order failed. " + response.getCode());
            if (listener != null) {
                listener.onFail(getTransactionId(), response.getCode(), response.getErrorMsg());
            }
        }
        // The returned code reflects order creation only, not the outcome of payment.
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

    @Override
    public boolean isHideLoadingDialog() {
        return true;
    }

    @Override
    public void onPayResult(int resultCode, String msg) {
        LogUtil.lm("LuckyMoneyCreateTransaction", "Wallet onPayResult " + resultCode + " : " + msg);

        final WALLET_PAY_STATUS status = WALLET_PAY_STATUS.parse(resultCode);
        LuckyMoneyChannelClient.getInstance().payPacket(orderId, status, payListener, bduss, context, listener);
    }
}
