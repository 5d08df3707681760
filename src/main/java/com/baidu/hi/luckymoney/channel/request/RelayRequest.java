/*
 * Builds the POST body for the relay endpoint, which names a money id together with a source and a
 * target. The constructor captures the caller's values and pulls device risk fields from the
 * Context through LuckyMoneyRiskParams. It then configures session, URL, method and channel.
 * Finally it calls buildParams once to flatten the account, money, risk, source, target and client
 * id fields into one JSON string.
 */
package com.baidu.hi.luckymoney.channel.request;

import android.content.Context;

import com.baidu.hi.luckymoney.channel.model.LM_REQUEST_METHOD;
import com.baidu.hi.luckymoney.channel.model.LM_USER_TYPE;
import com.baidu.hi.luckymoney.channel.model.LmChannelType;
import com.baidu.hi.luckymoney.channel.params.LuckyMoneyRelayParams;
import com.baidu.hi.luckymoney.channel.params.LuckyMoneyRiskParams;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RelayRequest extends HttpBaseRequest {
    private final String accountId;
    private final String moneyId;
    private final LM_USER_TYPE userType;
    private final LuckyMoneyRiskParams riskParams;
    private final LuckyMoneyRelayParams relayParams;
    private final long clientRelayId;

    public RelayRequest(String accountId, String moneyId, LM_USER_TYPE userType,
                        LuckyMoneyRelayParams relayParams,
                        long clientRelayId, LmChannelType channelType, String bduss, Context context) {
        this.accountId = accountId;
        this.moneyId = moneyId;
        this.userType = userType;
        // Risk data is taken from the same Context that is passed in, at construction time, not
        // when the request is sent.
        this.riskParams = LuckyMoneyRiskParams.getInstanceFromContext(context);
        this.relayParams = relayParams;
        this.clientRelayId = clientRelayId;
        setBduss(bduss);
        setContext(context);
        setBaseUrl(serverUrl("https://ext.im.example/luckymoney/"));
        setRelativeUrl("relay");
        setMethod(LM_REQUEST_METHOD.POST);
        setChannelType(channelType);
        // Called after every field is set; buildParams dereferences userType and relayParams, so a
        // null in either one throws from the constructor.
        buildParams();
    }

    @Override
    public String getRequestName() {
        return "LuckyMoneyRelayRequest";
    }

    public void buildParams() {
        try {
            JSONObject args = new JSONObject();
            args.put("name", accountId);
            args.put("money_id", moneyId);
            // Typed values are sent by their getCode value rather than by name.
            args.put("user_type", userType.getCode());

            // Device identifiers from the Context travel in the same body as the money fields.
            args.put("user_agent", riskParams.getUserAgent());
            args.put("cuid", riskParams.getCuid());
            args.put("imei", riskParams.getImei());
            args.put("imsi", riskParams.getImsi());
            args.put("sim_serial_num", riskParams.getSimSerialNum());

            // Version is sent as the string "2", while the certification request sends "1".
            args.put("version", "2");
            args.put("from_type", relayParams.getFromType().getCode());
            args.put("from_id", relayParams.getFromID());
            args.put("target_type", relayParams.getTargetType().getCode());
            args.put("target_id", relayParams.getTargetID());
            // Passed through unchanged from the caller.
            args.put("client_relay_id", clientRelayId);

            setParams(args.toString());
        } catch (JSONException e) {
            LogUtil.lme(getRequestName(), "setArgs", e);
        }
    }

    @Override
    public String toString() {
        return "LuckyMoneyRelayRequest{" +
                "accountID='" + accountId + '\'' +
                ", moneyID='" + moneyId + '\'' +
                ", userType=" + userType +
                ", riskParams=" + riskParams +
                ", relayParams=" + relayParams +
                ", clientRelayId=" + clientRelayId +
                "} " + super.toString();
    }
}
