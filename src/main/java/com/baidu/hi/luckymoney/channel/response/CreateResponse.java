/*
 * Parses the create reply. The status field is read as text and parsed again, so code and msg can
 * be extracted whether the server sends a nested object or a JSON string. money_id and
 * cashdesk_param are read from the top level.
 */
package com.baidu.hi.luckymoney.channel.response;

import android.text.TextUtils;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateResponse extends BaseResponse {
    private String moneyId;
    private String cashDeskParams;

    public CreateResponse(String body) {
        // A null or empty body skips parsing and keeps the BaseResponse defaults, with moneyId and
        // cashDeskParams null.
        if (!TextUtils.isEmpty(body)) {
            parseResponse(body);
        }
    }

    public void parseResponse(String body) {
        try {
            JSONObject json = new JSONObject(body);
            String statusString = readString(json, "status");
            if (!TextUtils.isEmpty(statusString)) {
                // Parses the status text a second time; for {"status":{"code":0,"msg":"ok"}} this
                // gives code parse(0) and msg "ok".
                JSONObject statusJson = new JSONObject(statusString);
                code = LM_CHANNEL_CODE.parse(readInt(statusJson, "code"));
                errorMsg = readString(statusJson, "msg");
            }
            // Read even when status is absent, so a body without status still yields these fields.
            moneyId = readString(json, "money_id");
            cashDeskParams = readString(json, "cashdesk_param");
        } catch (JSONException e) {
            LogUtil.lme(getResponseName(), "createResponse error", e);
        }
    }

    @Override
    public String getResponseName() {
        return "LuckyMoneyCreateResponse";
    }

    public String getMoneyId() {
        return moneyId;
    }

    public String getCashDeskParams() {
        return cashDeskParams;
    }

    @Override
    public String toString() {
        return "LuckyMoneyCreateResponse{" +
                "cashDeskParams='" + cashDeskParams + '\'' +
                ", errorMsg='" + errorMsg + '\'' +
                ", moneyID='" + moneyId + '\'' +
                "} " + super.toString();
    }
}
