/*
 * Parses a status-polling reply. Code and msg come from the status text parsed a second time.
 * money_status is read from the top level of the body, unlike the open and like replies, which
 * read it from detail.
 */
package com.baidu.hi.luckymoney.channel.response;

import android.text.TextUtils;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.model.LM_MONEY_STATUS;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryCreateStatusResponse extends BaseResponse {
    /**
     * Stays null when the body is empty or parsing fails before money_status is read.
     */
    private LM_MONEY_STATUS moneyStatus;

    public QueryCreateStatusResponse(String body) {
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
                code = LM_CHANNEL_CODE.parse(readInt(statusJson, "code"));
                errorMsg = readString(statusJson, "msg");
            }
            // A missing money_status is parsed as 0, so here it cannot be told apart from an
            // explicit 0.
            moneyStatus = LM_MONEY_STATUS.parse(readInt(json, "money_status"));
        } catch (JSONException e) {
            // On failure, code keeps its default or the value already parsed from status.
            LogUtil.lme(getResponseName(), "createResponse error", e);
        }
    }

    @Override
    public String getResponseName() {
        return "LuckyMoneyQueryCreateStatusResponse";
    }

    public LM_MONEY_STATUS getMoneyStatus() {
        return moneyStatus;
    }

    @Override
    public String toString() {
        return "LuckyMoneyQueryCreateStatusResponse{" +
                "moneyStatus=" + moneyStatus +
                "} " + super.toString();
    }
}
