/*
 * Parses a reply that carries only a status: code and msg come from the status text parsed a
 * second time, and nothing else in the body is read.
 */
package com.baidu.hi.luckymoney.channel.response;

import android.text.TextUtils;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FinishLikeResponse extends BaseResponse {

    public FinishLikeResponse(String body) {
        // An empty body keeps the SERVER_UNKNOWN_ERROR default.
        if (!TextUtils.isEmpty(body)) {
            parseResponse(body);
        }
    }

    public void parseResponse(String body) {
        try {
            JSONObject json = new JSONObject(body);
            String statusString = readString(json, "status");
            if (!TextUtils.isEmpty(statusString)) {
                JSONObject statusJson = new JSONObject(statusString);
                // A status without a code key reads as 0, and that 0 is passed to
                // LM_CHANNEL_CODE.parse.
                code = LM_CHANNEL_CODE.parse(readInt(statusJson, "code"));
                errorMsg = readString(statusJson, "msg");
            }
        } catch (JSONException e) {
            LogUtil.lme(getResponseName(), "createResponse error", e);
        }
    }

    @Override
    public String getResponseName() {
        return "LuckyMoneyFinishLikeResponse";
    }

    @Override
    public String toString() {
        return "LuckyMoneyFinishLikeResponse{" +
                "} " + super.toString();
    }
}
