/*
 * Parses the reply to a relay request. It reads the inherited code and errorMsg from the status
 * object, an optional like extension, and the top-level money and like statuses. The constructor
 * parses only a non-empty body, and all values are then read through getters.
 */
package com.baidu.hi.luckymoney.channel.response;

import android.text.TextUtils;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.model.LM_MONEY_STATUS;
import com.baidu.hi.luckymoney.channel.model.LmLikeStatus;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyOpenLikeExtension;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief 红包 relay 响应
 */
public class RelayResponse extends BaseResponse {

    private LuckyMoneyOpenLikeExtension likeExtension;
    private LM_MONEY_STATUS moneyStatus;
    private LmLikeStatus likeStatus;

    public RelayResponse(final String body) {
        if (!TextUtils.isEmpty(body)) {
            parseBody(body);
        }
    }

    public void parseBody(final String body) {
        try {
            final JSONObject jBody = new JSONObject(body);

            // Status text that is not a JSON object throws, so the like extension and both
            // statuses stay null.
            final String jStatus = readString(jBody, "status");
            if (!TextUtils.isEmpty(jStatus)) {
                final JSONObject jStatusObject = new JSONObject(jStatus);
                code = LM_CHANNEL_CODE.parse(readInt(jStatusObject, "code"));
                errorMsg = readString(jStatusObject, "msg");
            }

            // 一赞到底
            if (jBody.has("like_active")
                    && jBody.has("like_more")) {
                // The extension is built only when both like_active and like_more are present.
                // This is stricter than the detail reply, which checks like_active alone.
                likeExtension = LuckyMoneyOpenLikeExtension.fromJson(jBody, this);
            }

            // Unlike in the detail reply, these statuses sit at the top level. Unknown codes give
            // EXPIRED and LIKE_UNFINISHED.
            moneyStatus = LM_MONEY_STATUS.parse(readInt(jBody, "money_status"));
            likeStatus = LmLikeStatus.parse(readInt(jBody, "like_status"));
        } catch (JSONException e) {
            LogUtil.lme(getResponseName(), "createResponse error", e);
        }
    }

    public LuckyMoneyOpenLikeExtension getLikeExtension() {
        return likeExtension;
    }

    /**
     * Returns the msg taken from the status object.
     */
    @Override
    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String getResponseName() {
        return "LuckyMoneyRelayResponse";
    }

    @Override
    public String toString() {
        return "LuckyMoneyRelayResponse{" +
                "likeExtension=" + likeExtension +
                ", moneyStatus=" + moneyStatus +
                ", likeStatus=" + likeStatus +
                "} " + super.toString();
    }

    public LM_MONEY_STATUS getMoneyStatus() {
        return moneyStatus;
    }

    public LmLikeStatus getLikeStatus() {
        return likeStatus;
    }
}
