/*
 * Describes the finish call: a POST to "finishlike" whose JSON body holds only the money id. The
 * constructor stores the id, fixes the URL, method and channel type, then builds the body.
 */
package com.baidu.hi.luckymoney.channel.request;

import android.content.Context;

import com.baidu.hi.luckymoney.channel.model.LM_REQUEST_METHOD;
import com.baidu.hi.luckymoney.channel.model.LmChannelType;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FinishRequest extends HttpBaseRequest {
    private final String moneyId;

    public FinishRequest(String moneyId, LmChannelType channelType,
            String bduss, Context context) {
        super();
        this.moneyId = moneyId;
        setBduss(bduss);
        setContext(context);
        setBaseUrl(serverUrl("https://ext.im.example/luckymoney/"));
        setRelativeUrl("finishlike");
        setMethod(LM_REQUEST_METHOD.POST);
        setChannelType(channelType);
        // Runs last, because it reads moneyId, which is assigned above.
        buildParams();
    }

    @Override
    public String getRequestName() {
        return "LuckyMoneyFinishRequest";
    }

    public void buildParams() {
        try {
            JSONObject jsonParams = new JSONObject();
            // A null moneyId leaves the body as an empty JSON object, because org.json drops keys
            // with null values.
            jsonParams.put("money_id", moneyId);
            setParams(jsonParams.toString());
        } catch (JSONException e) {
            // The error is only logged, and the body stays unset.
            LogUtil.lme(getRequestName(), "setArgs", e);
        }
    }

    @Override
    public String toString() {
        return "LuckyMoneyFinishRequest{"
                + "moneyID='" + moneyId + '\''
                + "} " + super.toString();
    }
}
