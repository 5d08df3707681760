/*
 * Describes the open call. The constructor stores the account, money id and user type, and reads
 * device risk data from the context. It fixes the "open" path and POST and builds the JSON body at
 * once. The body holds the user fields, the device identifiers and a fixed version.
 */
package com.baidu.hi.luckymoney.channel.request;

import android.content.Context;

import com.baidu.hi.luckymoney.channel.params.LuckyMoneyRiskParams;
import com.baidu.hi.luckymoney.channel.model.LM_REQUEST_METHOD;
import com.baidu.hi.luckymoney.channel.model.LM_USER_TYPE;
import com.baidu.hi.luckymoney.channel.model.LmChannelType;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenRequest extends HttpBaseRequest {
    private final String accountId;
    private final String moneyId;
    private final LM_USER_TYPE userType;
    private final LuckyMoneyRiskParams riskParams;

    public OpenRequest(String accountId, String moneyId, LM_USER_TYPE userType,
            LmChannelType channelType, String bduss, Context context) {
        super();
        this.accountId = accountId;
        this.moneyId = moneyId;
        this.userType = userType;
        // Must be assigned before buildParams, which reads the device fields from it.
        this.riskParams = LuckyMoneyRiskParams.getInstanceFromContext(context);
        setBduss(bduss);
        setContext(context);
        setBaseUrl(serverUrl("https://ext.im.example/luckymoney/"));
        setRelativeUrl("open");
        setMethod(LM_REQUEST_METHOD.POST);
        setChannelType(channelType);
        // Runs last, because it reads every field assigned above.
        buildParams();
    }

    @Override
    public String getRequestName() {
        return "LuckyMoneyOpenRequest";
    }

    public void buildParams() {
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("name", accountId);
            jsonParams.put("money_id", moneyId);
            // A null userType or riskParams throws NullPointerException here, and the
            // JSONException catch does not handle it.
            jsonParams.put("user_type", userType.getCode());
            // Device fields go into the body under fixed keys; org.json drops any key whose value
            // is null.
            jsonParams.put("user_agent", riskParams.getUserAgent());
            jsonParams.put("cuid", riskParams.getCuid());
            jsonParams.put("imei", riskParams.getImei());
            jsonParams.put("imsi", riskParams.getImsi());
            jsonParams.put("sim_serial_num", riskParams.getSimSerialNum());
            // Sent as the string "3", the same value the like request uses.
            jsonParams.put("version", "3");
            setParams(jsonParams.toString());
        } catch (JSONException e) {
            // The error is only logged, and params stay unset.
            LogUtil.lme(getRequestName(), "setArgs", e);
        }
    }

    @Override
    public String toString() {
        return "LuckyMoneyOpenRequest{"
                + "accountID='" + accountId + '\''
                + ", moneyID='" + moneyId + '\''
                + ", userType=" + userType
                + ", riskParams=" + riskParams
                + "} " + super.toString();
    }
}
