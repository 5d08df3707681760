/*
 * Describes the like call. The constructor stores the account, money id, user type and like
 * parameters, and reads device risk data from the context. It fixes the "like" path and POST and
 * builds the JSON body at once. That body combines the user fields, the device fields, a fixed
 * version and the like source and token.
 */
package com.baidu.hi.luckymoney.channel.request;

import android.content.Context;

import com.baidu.hi.luckymoney.channel.params.LuckyMoneyLikeParams;
import com.baidu.hi.luckymoney.channel.params.LuckyMoneyRiskParams;
import com.baidu.hi.luckymoney.channel.model.LM_REQUEST_METHOD;
import com.baidu.hi.luckymoney.channel.model.LM_USER_TYPE;
import com.baidu.hi.luckymoney.channel.model.LmChannelType;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LikeRequest extends HttpBaseRequest {
    private final String accountId;
    private final String moneyId;
    private final LM_USER_TYPE userType;
    private final LuckyMoneyRiskParams riskParams;
    private final LuckyMoneyLikeParams likeParams;

    public LikeRequest(String accountId, String moneyId, LM_USER_TYPE userType, LuckyMoneyLikeParams likeParams,
            LmChannelType channelType, String bduss, Context context) {
        super();
        this.accountId = accountId;
        this.moneyId = moneyId;
        this.userType = userType;
        // Assigned before buildParams, which reads its device fields.
        this.riskParams = LuckyMoneyRiskParams.getInstanceFromContext(context);
        this.likeParams = likeParams;
        setBduss(bduss);
        setContext(context);
        setBaseUrl(serverUrl("https://ext.im.example/luckymoney/"));
        setRelativeUrl("like");
        setMethod(LM_REQUEST_METHOD.POST);
        setChannelType(channelType);
        // Runs last, after every field it reads has been assigned.
        buildParams();
    }

    @Override
    public String getRequestName() {
        return "LuckyMoneyLikeRequest";
    }

    public void buildParams() {
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("name", accountId);
            jsonParams.put("money_id", moneyId);
            // A null userType, riskParams or likeParams throws NullPointerException in this block,
            // which the JSONException catch does not handle.
            jsonParams.put("user_type", userType.getCode());
            jsonParams.put("user_agent", riskParams.getUserAgent());
            jsonParams.put("cuid", riskParams.getCuid());
            jsonParams.put("imei", riskParams.getImei());
            jsonParams.put("imsi", riskParams.getImsi());
            jsonParams.put("sim_serial_num", riskParams.getSimSerialNum());
            // The version is sent as the fixed string "3", not as a number.
            jsonParams.put("version", "3");
            // from_type is sent as the code of the source type, followed by the source id and the
            // like token.
            jsonParams.put("from_type", likeParams.getFromType().getCode());
            jsonParams.put("from_id", likeParams.getFromID());
            jsonParams.put("like_token", likeParams.getLikeToken());
            setParams(jsonParams.toString());
        } catch (JSONException e) {
            // On failure only a log entry is written, and no body is set.
            LogUtil.lme(getRequestName(), "setArgs", e);
        }
    }

    @Override
    public String toString() {
        return "LuckyMoneyLikeRequest{"
                + "accountID='" + accountId + '\''
                + ", moneyID='" + moneyId + '\''
                + ", userType=" + userType
                + ", riskParams=" + riskParams
                + ", likeParams=" + likeParams
                + "} " + super.toString();
    }
}
