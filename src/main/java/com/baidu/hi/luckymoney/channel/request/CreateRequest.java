/*
 * Describes the create call. The constructor stores every packet field and fixes the base URL, the
 * "create" path and POST. It then builds the JSON body at once, so the request is ready to load as
 * soon as it exists. buildParams maps each field to a JSON key and adds either msg or like_token
 * depending on the packet type.
 */
package com.baidu.hi.luckymoney.channel.request;

import android.content.Context;

import com.baidu.hi.luckymoney.channel.model.LM_CHAT_TYPE;
import com.baidu.hi.luckymoney.channel.model.LM_PACKET_TYPE;
import com.baidu.hi.luckymoney.channel.model.LM_REQUEST_METHOD;
import com.baidu.hi.luckymoney.channel.model.LM_SOURCE_TYPE;
import com.baidu.hi.luckymoney.channel.model.LM_USER_TYPE;
import com.baidu.hi.luckymoney.channel.model.LmChannelType;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateRequest extends HttpBaseRequest {
    private final String accountId;
    private final LM_CHAT_TYPE chatType;
    private final long chatId;
    private final LM_PACKET_TYPE packetType;
    private final int totalCount;
    private final int totalAmount;
    private final String msg;
    private final LM_SOURCE_TYPE sourceType;
    /**
     * Sent to the server as client_create_id.
     */
    private final long timestamp;
    private final LM_USER_TYPE userType;
    private final String likeToken;
    private final String senderHeader;

    public CreateRequest(String accountId, LM_CHAT_TYPE chatType,
                         long chatId, LM_PACKET_TYPE packetType, int totalCount, int totalAmount,
                         String msg, LM_SOURCE_TYPE sourceType, long timestamp, LM_USER_TYPE userType,
                         String likeToken, String senderHeader,
                         LmChannelType channelType, String bduss, Context context) {
        super();
        this.accountId = accountId;
        this.chatType = chatType;
        this.chatId = chatId;
        this.packetType = packetType;
        this.totalCount = totalCount;
        this.totalAmount = totalAmount;
        this.msg = msg;
        this.sourceType = sourceType;
        this.timestamp = timestamp;
        this.userType = userType;
        this.likeToken = likeToken;
        this.senderHeader = senderHeader;
        // The fields are assigned first because buildParams, which runs last, reads them.
        setBduss(bduss);
        setContext(context);
        setBaseUrl(serverUrl("https://ext.im.example/luckymoney/"));
        setRelativeUrl("create");
        setMethod(LM_REQUEST_METHOD.POST);
        setChannelType(channelType);
        buildParams();
    }

    @Override
    public String getRequestName() {
        return "LuckyMoneyCreateRequest";
    }

    public void buildParams() {
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("name", accountId);
            // Enum fields are sent as their getCode values. A null chatType, packetType,
            // sourceType or userType throws NullPointerException here, which the JSONException
            // catch does not handle.
            jsonParams.put("to_type", chatType.getCode());
            jsonParams.put("to_id", chatId);
            jsonParams.put("packet_type", packetType.getCode());
            jsonParams.put("total_count", totalCount);
            jsonParams.put("total_money", totalAmount);
            jsonParams.put("source_type", sourceType.getCode());
            jsonParams.put("client_create_id", timestamp);
            jsonParams.put("user_type", userType.getCode());
            // Only NORMAL and RANDOM packets carry msg, and only LIKE packets carry like_token.
            // Any other type sends neither; for example, a LIKE packet with msg "hi" sends no msg
            // key.
            if (packetType == LM_PACKET_TYPE.NORMAL
                    || packetType == LM_PACKET_TYPE.RANDOM) {
                jsonParams.put("msg", msg);
            } else if (packetType == LM_PACKET_TYPE.LIKE) {
                jsonParams.put("like_token", likeToken);
            }
            // org.json drops a key whose value is null, so a null msg, like_token or header is
            // simply left out of the body.
            jsonParams.put("header", senderHeader);
            setParams(jsonParams.toString());
        } catch (JSONException e) {
            // On JSONException the error is only logged and setParams is not called, so no body is
            // set.
            LogUtil.lme(getRequestName(), "setArgs", e);
        }
    }

    @Override
    public String toString() {
        // Lists every field and then appends the base request's string.
        return "LuckyMoneyCreateRequest{"
                + "accountID='" + accountId + '\''
                + ", chatType=" + chatType
                + ", chatID=" + chatId
                + ", packetType=" + packetType
                + ", totalCount=" + totalCount
                + ", totalAmount=" + totalAmount
                + ", msg='" + msg + '\''
                + ", sourceType=" + sourceType
                + ", timestamp=" + timestamp
                + ", userType=" + userType
                + ", likeToken='" + likeToken + '\''
                + ", senderHeader='" + senderHeader + '\''
                + "} " + super.toString();
    }
}
