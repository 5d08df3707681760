/*
 * Parses the reply to an open attempt, which carries only a status. The constructor passes a
 * non-empty body to parseBody, which copies the status object's code and msg into the inherited
 * code and errorMsg, and callers read them through the base class.
 */
package com.baidu.hi.luckymoney.channel.response;

import android.text.TextUtils;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief 拆红包消息响应
 */
public class TryopenResponse extends BaseResponse {

    public TryopenResponse(final String body) {
        if (!TextUtils.isEmpty(body)) {
            parseBody(body);
        }
    }

    public void parseBody(final String body) {
        try {
            final JSONObject jBody = new JSONObject(body);

            // A missing or empty status leaves code and errorMsg as BaseResponse set them. Status
            // text that is not a JSON object is logged and likewise leaves them unchanged.
            final String jStatus = readString(jBody, "status");
            if (!TextUtils.isEmpty(jStatus)) {
                final JSONObject jStatusObject = new JSONObject(jStatus);
                code = LM_CHANNEL_CODE.parse(readInt(jStatusObject, "code"));
                errorMsg = readString(jStatusObject, "msg");
            }
        } catch (JSONException e) {
            LogUtil.lme(getResponseName(), "createResponse error", e);
        }
    }

    @Override
    public String getResponseName() {
        return "LuckyMoneyTryopenResponse";
    }

    @Override
    public String toString() {
        return "LuckyMoneyTryopenResponse{} " + super.toString();
    }
}
