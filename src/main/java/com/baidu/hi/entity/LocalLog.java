/*
 * Builds one client log record and packs it as JSON with a "head" object of shared context and a
 * "body" object that subclasses fill through addBody. The no-argument constructor samples account,
 * version, carrier, network, device and foreground state once, and also refreshes the static inner
 * and imei values that every instance reports. The other constructors only restore id, identity,
 * type, stored content and retry limit, as a record read back from storage or a Parcel would need.
 * getContent calls prepareContent and then serializes both objects. prepare4Report stores that
 * JSON into content once, and the Parcel form carries only those five stored fields.
 * isReportImmediately and isAlarmReport sort the numeric log types into upload classes.
 */
package com.baidu.hi.entity;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.utils.ApplicationInfoUtil;
import com.baidu.hi.utils.DeviceInfo;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetDetector;
import com.baidu.hi.utils.NetworkUtil;

import java.util.Random;

/**
 * Entity of the local log.
 */
public class LocalLog implements Parcelable {


    /**
     * 上传成功，本地删除.
     */
    public static final int LOG_TYPE_LOGIN = 1;

    /**
     * 上传成功，本地删除.
     */
    public static final int LOG_TYPE_VOIP = 2;

    /**
     * 上传成功，本地删除.
     */
    public static final int LOG_TYPE_IMAGE = 3;

    /**
     * 上传成功，本地删除.
     */
    public static final int LOG_TYPE_WEBAPP = 4;

    /**
     * 上传后立即调用上传日志接口.
     */
    public static final int LOG_TYPE_LOGIN_ALARM = 5;

    /**
     * 批量日志.
     */
    public static final int LOG_TYPE_MSG_SEND = 6;

    /**
     * 发消息告警性日志.
     */
    public static final int LOG_TYPE_MSG_SEND_ALARM = 7;

    /**
     * 记录某些行为事件次数.
     */
    public static final int LOG_TYPE_COMMON_EVENT = 8;

    /**
     * 收发消息log和列表加载log.
     */
    public static final int LOG_TYPE_FSHARE = 9;

    /**
     * 收发消息告警log.
     */
    protected static final int LOG_TYPE_FSHARE_ALARM = 10;

    /**
     * 上传日志接口上传.
     */
    protected static final int LOG_TYPE_APP_ALARM = 11;

    /**
     * 上传后立即调用上传日志接口.
     */
    public static final int LOG_TYPE_AUDIO = 12;

    /**
     * 上传后立即调用上传日志接口.
     */
    public static final int LOG_TYPE_BUSINESS = 13;

    /**
     * voip-sdk log.
     */
    public static final int LOG_TYPE_VOIP_SDK = 14;

    /**
     * 统一搜索日志.
     */
    public static final int LOG_TYPE_UNIFIED_SEACH = 15;

    /**
     * 日志头部的uid.
     */
    protected static final String HEAD_KEY_USER_ID = "user_id";


    /**
     * head 版本号.
     */
    protected static final String HEAD_KEY_CLIENT_VERSION = "client_version";

    /**
     * 平台id.
     */
    protected static final String HEAD_KEY_PLATFORM_ID = "client_platform_id";

    /**
     * 事件发生时间.
     */
    protected static final String HEAD_KEY_ACTION_TIME = "action_time";

    /**
     * apn.
     */
    protected static final String HEAD_KEY_APN = "apn";

    /**
     * 网络类型.
     */
    protected static final String HEAD_KEY_NETWORK_TYPE = "network_type";

    /**
     * 企业编号.
     */
    protected static final String HEAD_KEY_CORP_ID = "corp_id";

    /**
     * 登录状态.
     */
    protected static final String HEAD_KEY_APP_STATUS = "app_status";

    /**
     * 用户名.
     */
    protected static final String HEAD_KEY_USER_NAME = "uname";

    /**
     * 登录类型.
     */
    protected static final String HEAD_KEY_LOGIN_TYPE = "login_type";

    /**
     * 动作类型.
     */
    protected static final String HEAD_KEY_ACTION = "action";

    /**
     * 可见ip.
     */
    protected static final String HEAD_KEY_VISIBLE_IP = "visible_ip";

    /**
     * 机器信息.
     */
    protected static final String HEAD_KEY_DEVICES = "device";

    /**
     * 网络名称，现在主要是wifi名称用来识别不同的wifi.
     */
    protected static final String HEAD_KEY_NETWORK_NAME = "network_name";

    /**
     * wifi下网络质量.
     */
    protected static final String HEAD_KEY_INNER = "inner";

    /**
     * 设备IMEI.
     */
    protected static final String HEAD_KEY_DEVICE_IMEI = "device_imei";

    private static final int NETWORK_TYPE_UNKNOWN = -1;

    public static final int NETWORK_TYPE_WIFI = 2;

    public static final int NETWORK_TYPE_3G = 4;

    private static final int NETWORK_TYPE_4G = 5;

    private static final int NETWORK_TYPE_2G = 3;

    private static final int NETWORK_TYPE_WIRED_LAN = 1;

    private static final int NETWORK_NOT_AVAILABLE = 0;

    /**
     * Final, so each constructor must assign it exactly once.
     */
    public final String identity;

    public int logType;

    public String content;

    public int retryLimit;

    private int id;

    protected long logId;

    /**
     * Each instance reuses the same head and body objects across calls, so repeated packing
     * overwrites keys rather than appending them.
     */
    protected final JSONObject headObject = new JSONObject();

    protected final JSONObject bodyObject = new JSONObject();

    private long uid;

    protected String ver;

    protected int platform;

    protected String apn;

    protected int networkType;

    protected String networkName;

    protected long corpId;

    protected long appStatus;

    /**
     * Static, so setVisibleIp changes the value that every log reports from then on.
     */
    private static long visibleIp;

    protected String device;

    private static int inner;

    private static String imei;

    /**
     * 初始化一些公用数据（包括 uid，app_status）.
     */
    public LocalLog() {
        UserAccount user = AccountUtil.getInstance().getNowUser();
        // Without a current user, both uid and corpId fall back to 0.
        this.uid = user != null ? user.imid : 0;
        this.corpId = user != null ? user.getCorpId() : 0;
        // Dots in the version name become commas, for example "1.2.3" turns into "1,2,3".
        this.ver = ApplicationInfoUtil.getVersionName(HiApplication.context).replace(".", ",");
        // The value is fixed here and only changes through setPlatform.
        this.platform = 8;
        this.apn = NetworkUtil.getSimOperatorCode(HiApplication.context);
        if (TextUtils.isEmpty(apn)) {
            // An empty operator code is replaced with "00000", so the apn header always has a
            // value.
            apn = "00000";
        }
        this.networkType = getNetworkType(NetworkUtil.getNetTypeName(HiApplication.context));
        // 2 is NETWORK_TYPE_WIFI; the SSID is captured only on wifi, which matches the condition
        // in prepareContent.
        if (2 == this.networkType) {
            this.networkName = NetworkUtil.getWifiSsid(HiApplication.context);
        }

        this.appStatus = getAppStatus();

        String mac = DeviceInfo.MacAddress.getMacAddress(HiApplication.context);
        this.device = Build.MODEL + "|" + Build.VERSION.RELEASE + "|" + mac;
        // Writes a static field, so building any new log changes the inner value that all existing
        // logs will report.
        inner = NetDetector.getDetectResult();

        // The identity is the current milliseconds plus a random offset from 0 to 9999; for
        // example, 1000000 plus 1234 gives "1001234".
        identity = String.valueOf(System.currentTimeMillis() + new Random().nextInt(10000));

        imei = DeviceInfo.Imei.getIMEI(HiApplication.context);
    }

    public LocalLog(int id, String identity, int logType, String content, int retryLimit) {
        // The header fields are not sampled here, so uid, corpId and platform stay 0 and ver, apn
        // and device stay null. Such a record relies on content that was already packed.
        this.id = id;
        this.identity = identity;
        this.logType = logType;
        this.content = content;
        this.retryLimit = retryLimit;
    }

    public LocalLog(String identity, int logType, String content, int retryLimit) {
        this.identity = identity;
        this.logType = logType;
        this.content = content;
        this.retryLimit = retryLimit;
    }

    protected static int getInner() {
        return inner;
    }

    protected static String getImei() {
        return imei;
    }

    public static long getVisibleIp() {
        return visibleIp;
    }

    public static void setVisibleIp(long visibleIp) {
        LocalLog.visibleIp = visibleIp;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIdentity() {
        return identity;
    }

    public int getLogType() {
        return logType;
    }

    protected void setLogType(int logType) {
        this.logType = logType;
    }

    /**
     * check is the log need to be reported immediately.
     *
     * @return 是否立即上传
     */
    public boolean isReportImmediately() {
        // Types 3, 6, 9, 14 and 15 are held back for batched upload. Every other value, including
        // ones no constant defines, reports immediately; for example, LOG_TYPE_LOGIN (1) returns
        // true.
        return logType != LOG_TYPE_IMAGE
                && logType != LOG_TYPE_MSG_SEND
                && logType != LOG_TYPE_FSHARE
                && logType != LOG_TYPE_VOIP_SDK
                && logType != LOG_TYPE_UNIFIED_SEACH;
    }

    /**
     * 是否是告警日志.
     */
    public boolean isAlarmReport() {
        boolean isAlarm = false;
        // Only types 5, 7, 10 and 11 are alarms; every other value, defined or not, falls to
        // false.
        switch (logType) {
            case LOG_TYPE_LOGIN_ALARM:
                isAlarm = true;
                break;
            case LOG_TYPE_MSG_SEND_ALARM:
                isAlarm = true;
                break;
            case LOG_TYPE_FSHARE_ALARM:
                isAlarm = true;
                break;
            case LOG_TYPE_APP_ALARM:
                isAlarm = true;
                break;
            default:
                isAlarm = false;
                break;
        }
        return isAlarm;
    }

    /**
     * get the log content and pack it into json.
     *
     * @return String the json of the log
     */
    public String getContent() {
        // The head is refilled on every call, so action_time records the moment of packing, not
        // the moment of construction.
        prepareContent();

        JSONObject result = new JSONObject();
        result.put("head", headObject);
        result.put("body", bodyObject);
        // The trace key is added only for a non-zero logId, so 0 acts as "no trace".
        if (logId != 0) {
            result.put("trace", logId);
        }
        return result.toJSONString();
    }

    public String getContentFromDb() {
        return content;
    }

    /**
     * 拼接消息内容.
     */
    protected void prepareContent() {
        // Subclasses overriding this should call it so that the shared header keys are present.
        headObject.put(HEAD_KEY_USER_ID, uid);
        headObject.put(HEAD_KEY_CLIENT_VERSION, ver);
        headObject.put(HEAD_KEY_PLATFORM_ID, platform);
        headObject.put(HEAD_KEY_ACTION_TIME, System.currentTimeMillis());

        headObject.put(HEAD_KEY_APN, apn);
        headObject.put(HEAD_KEY_NETWORK_TYPE, networkType);
        // network_name is added only on wifi. Because headObject is reused, an older network_name
        // key is not removed if networkType later changes through setNetworkType.
        if (NETWORK_TYPE_WIFI == networkType) {
            headObject.put(HEAD_KEY_NETWORK_NAME, networkName);
        }

        headObject.put(HEAD_KEY_CORP_ID, corpId);
        headObject.put(HEAD_KEY_APP_STATUS, appStatus);

        headObject.put(HEAD_KEY_VISIBLE_IP, visibleIp);
        headObject.put(HEAD_KEY_DEVICES, device);
        headObject.put(HEAD_KEY_INNER, inner);

        headObject.put(HEAD_KEY_DEVICE_IMEI, imei);
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public void setApn(String apn) {
        this.apn = apn;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    @Override
    public String toString() {
        return "identity=" + identity + ",content=" + content + ",retryLimit=" + retryLimit;
    }

    /**
     * get the type of the network.
     *
     * @param networkName 网络名称
     * @return 网络类型
     */
    public static int getNetworkType(String networkName) {
        int type = NETWORK_TYPE_UNKNOWN;
        // A switch on a String throws NullPointerException for a null name, so callers must pass a
        // non-null value. Any unlisted name, such as "5G", maps to NETWORK_TYPE_UNKNOWN (-1).
        switch (networkName) {
            case "2G":
                type = NETWORK_TYPE_2G;
                break;
            case "3G":
                type = NETWORK_TYPE_3G;
                break;
            case "4G":
                type = NETWORK_TYPE_4G;
                break;
            case "WIFI":
                type = NETWORK_TYPE_WIFI;
                break;
            case "NET":
                type = NETWORK_TYPE_WIRED_LAN;
                break;
            case "UNAVAILABLE":
                type = NETWORK_NOT_AVAILABLE;
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * 判断app状态 1，前台 0，后台.
     */
    private int getAppStatus() {
        // Reports 1 (foreground) whenever BaseActivity has a top activity, and 0 otherwise.
        return BaseActivity.getTopActivity() == null ? 0 : 1;
    }

    protected void addHeader(String key, Object value) {
        headObject.put(key, value);
    }

    protected void addBody(String key, Object value) {
        bodyObject.put(key, value);
    }

    public LocalLog prepare4Report() {
        // Content that is already set, as on records restored from storage or a Parcel, is kept as
        // it is. This matters because those records never sampled the header fields and would
        // otherwise pack nulls and zeros.
        if (TextUtils.isEmpty(content)) {
            content = getContent();
        }
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor. Only these five fields travel, so head,
        // body, logId and the sampled context are lost and content must already hold the packed
        // JSON.
        dest.writeInt(id);
        dest.writeString(identity);
        dest.writeInt(logType);
        dest.writeString(content);
        dest.writeInt(retryLimit);
    }

    public static final Parcelable.Creator<LocalLog> CREATOR =
            new Parcelable.Creator<LocalLog>() {
                @Override
                public LocalLog createFromParcel(Parcel in) {
                    return new LocalLog(in);
                }

                @Override
                public LocalLog[] newArray(int size) {
                    return new LocalLog[size];
                }
            };

    protected LocalLog(Parcel in) {
        // The head and body objects start empty and the static fields are left untouched.
        // getContentFromDb returns the carried payload.
        id = in.readInt();
        identity = in.readString();
        logType = in.readInt();
        content = in.readString();
        retryLimit = in.readInt();
    }

    /**
     * 打印上传日志的actionTime和type.
     */
    public void printLog() {
        // fastjson's getLongValue yields 0 when action_time is absent, so this prints 0 until
        // prepareContent has run on this instance.
        LogUtil.w("uploadReport", String.format("actionTime=%s,type=%s", headObject.getLongValue(HEAD_KEY_ACTION_TIME),
                getLogType()));
    }
}
