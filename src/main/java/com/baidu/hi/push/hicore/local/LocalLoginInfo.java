/*
 * Serializable value object for one login request, with public fields that the caller fills in
 * directly. equals compares every field, including the nested VerifyCode, through the null-safe eq
 * helper. hashCode mixes only account and autoLogin; this stays consistent with equals because
 * equal infos agree on both.
 */
package com.baidu.hi.push.hicore.local;

import java.io.Serializable;

/**
 * What the app hands the core service for one login: the account and its credentials, the device
 * and risk data, and the cache address from the last login. Two infos are equal when every field
 * is.
 */
public class LocalLoginInfo implements Serializable {

    /**
     * The verify code the user answered; two are equal when all four strings are equal or both
     * null.
     */
    public static class VerifyCode implements Serializable {
        public String code;
        public String period;
        public String time;
        public String url;

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof VerifyCode)) {
                return false;
            }
            VerifyCode v = (VerifyCode) o;
            return eq(code, v.code) && eq(period, v.period) && eq(time, v.time) && eq(url, v.url);
        }

        @Override
        public int hashCode() {
            // Hashes only code. equals requires equal codes, so equal objects still hash equally;
            // a null code hashes to 0.
            return code != null ? code.hashCode() : 0;
        }
    }

    public String account;
    public String password;
    public String newUserName;
    public boolean autoLogin;
    public String bindDeviceId;
    public VerifyCode verifyCode;
    public String device;
    public String appId;

    /**
     * cacheIp and cachePort are compared separately in equals, so a changed port alone makes two
     * infos unequal.
     */
    public String cacheIp;
    public int cachePort;
    public String lidType;
    public String bdussLogin;
    public String ptoken;
    public String stoken;
    public String type;
    public String uid;
    public String hitoken;
    public String isDpass;
    public String deviceId;
    public String deviceType;
    public String pcCode;
    public String hiuss;

    public String cpu;
    public String diskSize;
    public String fileSystem;
    public String networkType;
    public String ipAddress;
    public String macAddress;
    public String memorySize;
    public String osVersion;
    public String wifi;
    public String model;
    public String imei;
    public String serialNumber;
    public String sdkVersion;
    public String appVersion;
    public String securityData;

    /**
     * Null-safe equality: two nulls are equal, a null and a non-null never are, and otherwise
     * a.equals(b) decides, which is VerifyCode.equals for the verifyCode field.
     */
    static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocalLoginInfo)) {
            return false;
        }
        LocalLoginInfo i = (LocalLoginInfo) o;
        // Primitives are compared with == first, then every object field through eq. A new field
        // has to be added here, and to hashCode if it should affect hashing.
        return autoLogin == i.autoLogin && cachePort == i.cachePort
                && eq(account, i.account) && eq(password, i.password) && eq(newUserName, i.newUserName)
                && eq(bindDeviceId, i.bindDeviceId) && eq(verifyCode, i.verifyCode) && eq(device, i.device)
                && eq(appId, i.appId) && eq(cacheIp, i.cacheIp) && eq(lidType, i.lidType)
                && eq(bdussLogin, i.bdussLogin) && eq(ptoken, i.ptoken) && eq(stoken, i.stoken)
                && eq(type, i.type) && eq(uid, i.uid) && eq(hitoken, i.hitoken) && eq(isDpass, i.isDpass)
                && eq(deviceId, i.deviceId) && eq(deviceType, i.deviceType) && eq(pcCode, i.pcCode)
                && eq(hiuss, i.hiuss) && eq(cpu, i.cpu) && eq(diskSize, i.diskSize)
                && eq(fileSystem, i.fileSystem) && eq(networkType, i.networkType) && eq(ipAddress, i.ipAddress)
                && eq(macAddress, i.macAddress) && eq(memorySize, i.memorySize) && eq(osVersion, i.osVersion)
                && eq(wifi, i.wifi) && eq(model, i.model) && eq(imei, i.imei) && eq(serialNumber, i.serialNumber)
                && eq(sdkVersion, i.sdkVersion) && eq(appVersion, i.appVersion) && eq(securityData, i.securityData);
    }

    @Override
    public int hashCode() {
        // Example: account "a" with autoLogin true gives 97 * 31 + 1 = 3008; a null account gives
        // 0 or 1.
        return (account != null ? account.hashCode() : 0) * 31 + (autoLogin ? 1 : 0);
    }
}
