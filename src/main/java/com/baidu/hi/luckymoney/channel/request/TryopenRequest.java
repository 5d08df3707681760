/*
 * Builds a POST to the tryopen endpoint whose JSON body holds only the money id. The constructor
 * sets session, context, URL, method and channel before buildParams serialises that id.
 */
package com.baidu.hi.luckymoney.channel.request;

import android.content.Context;

import com.baidu.hi.luckymoney.channel.model.LM_REQUEST_METHOD;
import com.baidu.hi.luckymoney.channel.model.LmChannelType;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TryopenRequest extends HttpBaseRequest {
    private final String moneyId;

    public TryopenRequest(String moneyId, LmChannelType channelType, String bduss, Context context) {
        this.moneyId = moneyId;
        setBduss(bduss);
        setContext(context);
        setBaseUrl(serverUrl("https://ext.im.example/luckymoney/"));
        setRelativeUrl("tryopen");
        setMethod(LM_REQUEST_METHOD.POST);
        setChannelType(channelType);
        buildParams();
    }

    @Override
    public String getRequestName() {
        return "LuckyMoneyTryopenRequest";
    }

    public void buildParams() {
        try {
            JSONObject args = new JSONObject();
            // With org.json, a null moneyId makes put remove the key rather than fail, so the body
            // becomes an empty object.
            args.put("money_id", moneyId);
            setParams(args.toString());
        } catch (JSONException e) {
            // A failure is only logged, and setParams is never called.
            LogUtil.lme(getRequestName(), "setArgs", e);
        }
    }

    @Override
    public String toString() {
        return "LuckyMoneyTryopenRequest{" +
                "moneyID='" + moneyId + '\'' +
                "} " + super.toString();
    }
}
