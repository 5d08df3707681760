/*
 * Gathers device identifiers and a user-agent string from an Android Context for use as risk
 * parameters. Instances come only from getInstanceFromContext, since there are no setters. Any
 * value that could not be read stays null.
 */
package com.baidu.hi.luckymoney.channel.params;

import android.content.Context;

import com.baidu.hi.utils.DeviceInfo;
import com.baidu.hi.utils.LogUtil;

public class LuckyMoneyRiskParams {

    private String cuid;
    private String userAgent;

    private String imei;
    private String imsi;
    private String simSerialNum;

    public String getCuid() {
        return cuid;
    }

    public String getImei() {
        return imei;
    }

    public String getImsi() {
        return imsi;
    }

    public String getSimSerialNum() {
        return simSerialNum;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Reads the values one after another inside a single try, so an exception stops the rest. For
     * example, if the IMEI lookup throws, userAgent and cuid keep their values while imei, imsi
     * and simSerialNum stay null.
     */
    public static LuckyMoneyRiskParams getInstanceFromContext(Context context) {
        LuckyMoneyRiskParams params = new LuckyMoneyRiskParams();
        try {
            params.userAgent = UserAgentProvider.getUserAgent(context);
            // 当前客户端uid
            params.cuid = DeviceInfo.Cuid.getCUID(context);
            // IMEI CODE
            params.imei = DeviceInfo.Imei.getIMEI(context);
            // IMSI CODE
            params.imsi = DeviceInfo.Imsi.getImsi(context, false);
            // SIM SERIAL
            params.simSerialNum = DeviceInfo.SimSerial.getSimSerialNum(context);

        } catch (Exception e) {
            // The failure is only logged, and the partly filled object is still returned.
            LogUtil.lme("LuckyMoneyRiskParams", "getInstanceFromContext", e);
        }
        return params;
    }

    @Override
    public String toString() {
        return "LuckyMoneyRiskParams{" +
                "cuid='" + cuid + '\'' +
                ", userAgent='" + userAgent + '\'' +
                ", imei='" + imei + '\'' +
                ", imsi='" + imsi + '\'' +
                ", simSerialNum='" + simSerialNum + '\'' +
                '}';
    }
}
