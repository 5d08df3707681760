/*
 * Issues a relay request for an existing lucky money, identified by group id and order id,
 * carrying a source chat and a target chat, and reports the server's answer to a RelayCallback.
 * performTransaction packs the two chats into LuckyMoneyRelayParams. It then builds a RelayRequest
 * with the user type, channel type, bduss and creation timestamp, and runs it synchronously
 * through RelayProcessor. Finally it forwards either the success fields or the failure code and
 * message to the callback and returns the response code.
 */
package com.baidu.hi.luckymoney.channel.transaction;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.hi.luckymoney.channel.ChannelTransaction;
import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.callback.RelayCallback;
import com.baidu.hi.luckymoney.channel.callback.TransactionListener;
import com.baidu.hi.luckymoney.channel.params.LuckyMoneyRelayParams;
import com.baidu.hi.luckymoney.channel.processor.RelayProcessor;
import com.baidu.hi.luckymoney.channel.request.RelayRequest;
import com.baidu.hi.luckymoney.channel.response.RelayResponse;
import com.baidu.hi.luckymoney.channel.model.LM_CHAT_TYPE;
import com.baidu.hi.luckymoney.channel.model.LM_USER_TYPE;
import com.baidu.hi.luckymoney.channel.model.LmChannelType;
import com.baidu.hi.utils.LogUtil;

/**
 * 转换红包事务。
 *
 */
public class RelayTransaction extends ChannelTransaction {
    private final LM_USER_TYPE userType;
    private final String groupId;
    private final String orderId;
    private final LM_CHAT_TYPE chatType;
    private final long chatId;
    private final LM_CHAT_TYPE targetChatType;
    private final long targetId;
    private final String bduss;
    private final Context context;
    private final RelayCallback callback;
    private final LmChannelType channelType;

    /**
     * Creation time; it is passed into the RelayRequest and also appended in getName, so both
     * carry the same value.
     */
    private final long timestamp;
    /**
     * Stored once at construction, so every callback and every getTransactionId call share one id.
     */
    private final int hashCode;

    public RelayTransaction(LM_USER_TYPE userType, String groupId, String orderId,
                            LM_CHAT_TYPE chatType, long chatId,
                            LM_CHAT_TYPE targetType, long targetId,
                            LmChannelType channelType,
                            String bduss, Context context, RelayCallback callback) {
        this.userType = userType;
        this.groupId = groupId;
        this.orderId = orderId;
        this.chatType = chatType;
        this.chatId = chatId;
        this.targetChatType = targetType;
        this.targetId = targetId;
        this.channelType = channelType;
        this.bduss = bduss;
        this.context = context;
        this.callback = callback;

        this.timestamp = System.currentTimeMillis();
        this.hashCode = hashCode();
    }

    @Override
    protected TransactionListener getListener() {
        return callback;
    }

    @Override
    protected LM_CHANNEL_CODE performTransaction() {
        // Only the source and target chat go into params; the remaining request fields are passed
        // to RelayRequest directly.
        LuckyMoneyRelayParams params = new LuckyMoneyRelayParams();
        params.setFromType(chatType);
        params.setFromID(chatId);
        params.setTargetType(targetChatType);
        params.setTargetID(targetId);

        RelayRequest request = new RelayRequest(groupId, orderId, userType, params, timestamp,
                channelType, bduss, context);
        LogUtil.lm("LuckyMoneyRelayTransaction", request.toString());
        RelayResponse response = (RelayResponse) new RelayProcessor(request).execute();
        LogUtil.lm("LuckyMoneyRelayTransaction", response.toString());
        // Only RESULT_SUCCESS counts as success; any other code goes to onFail along with the
        // response's error message.
        if (response.getCode() == LM_CHANNEL_CODE.RESULT_SUCCESS) {
            if (callback != null) {
                // A success forwards three response fields: the like extension, the money status
                // and the like status.
                callback.onRelaySuccess(getTransactionId(), response.getLikeExtension(),
                        response.getMoneyStatus(), response.getLikeStatus());
            }
        } else {
            if (callback != null) {
                callback.onFail(getTransactionId(), response.getCode(), response.getErrorMsg());
            }
        }
        return response.getCode();
    }

    @Override
    protected boolean checkParameters() {
        // chatType, chatId, targetChatType and targetId are not checked, so zero ids and null chat
        // types reach the params unchanged.
        return userType != null && !TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(orderId)
                && channelType != null && !TextUtils.isEmpty(bduss) && context != null;
    }

    @Override
    protected int getTransactionId() {
        return hashCode;
    }

    @Override
    public String getName() {
        return "LuckyMoneyRelayTransaction" + timestamp;
    }
}
