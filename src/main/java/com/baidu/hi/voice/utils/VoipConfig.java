/*
 * Holds voice-call tuning values, each read once from notification preferences when the class
 * initializes and falling back to the default shown, plus two feature flags. The fields are static
 * and assigned at class load, so later preference changes are not picked up by this class. They
 * are public and non-final. Nothing in this class sets the dual and multi-call flags, so they read
 * false unless other code changes them.
 */
package com.baidu.hi.voice.utils;

import com.baidu.hi.common.PreferenceUtil;

public class VoipConfig {
    /**
     * Backing fields for isDualCallEnabled and isMultiCallEnabled. The multi-call flag also makes
     * VoiceUtils report voice as enabled and available.
     */
    private static boolean dualCallFlag = false;
    private static boolean multiCallFlag = false;


    /**
     * Each value falls back to the literal default when the preference key is absent, here 10000.
     */
    public static long pstnForwardWaitTimeout = PreferenceUtil.getNotificationLong("voip_forward_pstn_wait_timeout", 10000);

    //双人呼入配置
    public static long pstnForwardWaitTimeoutDuo = PreferenceUtil.getNotificationLong("voip_forward_pstn_wait_timeout_duo", 20000);
    //发起方 双人呼出超时时间
    public static long dualVoipOutcomingTimeout = PreferenceUtil.getNotificationLong("dual_voip_outcoming_timeout", 30000);
    //发起方 多人呼出超时时间
    public static long multiVoipOutcomingTimeout = PreferenceUtil.getNotificationLong("multi_voip_outcoming_timeout", 55000);
    //发起方 PSTN呼出超时时间
    public static long pstnOutcomingTimeout = PreferenceUtil.getNotificationLong("pstn_outcoming_timeout", 40000);

    //接收方 双人呼入超时时间
    public static long dualVoipIncomingTimeout = PreferenceUtil.getNotificationLong("dual_voip_incoming_timeout", 35000);
    //接收方 多人呼入超时时间
    public static long multiVoipIncomingTimeout = PreferenceUtil.getNotificationLong("multi_voip_incoming_timeout", 60000);
    //等待他人入会时间
    public static long multiVoipOnlyoneTimeout = PreferenceUtil.getNotificationLong("multi_voip_onlyone_timeout", 60000);

    //发起呼叫后等待业务器应答时间
    public static long waitCallingReceiptTimeout = PreferenceUtil.getNotificationLong("wait_calling_receipt_timeout", 20000);

    //P2P 场景 发送UDP Ping 包的的时间间隔ms
    public static long udpPingPkgTimeoutMs = PreferenceUtil.getNotificationLong("udp_ping_pkg_timeout_ms", 1000);
    //P2P 场景 发送UDP Ping 包最大发送次数
    public static int udpPingPkgMaxNum = PreferenceUtil.getNotificationIntOrDefault("udp_ping_pkg_max_num", 10);
    //P2P 场景 选择矩阵 UDP PORT
    public static String udpPingPortList = PreferenceUtil.getNotificationStringOrDefault("udp_ping_port_list", "5001");
    //Rtp包超时时长，默认1
    public static  int rtpPkgMaxInterval = PreferenceUtil.getNotificationIntOrDefault("rtp_pkg_max_interval",1);
    //后备媒体类服务器列表
    public static String mediaServerIpList = PreferenceUtil.getNotificationStringOrDefault("media_server_ip_list",
            "203.0.113.10,203.0.113.11,203.0.113.12");

    //收不到RTP包或者收不到RTP包ACK包的超时时间统一为此
    public static long clientMediaTimeout = PreferenceUtil.getNotificationLong("client_media_timeout",70000);
    //曾经收到过P2P模式主动创建RTP包链接,但又收不到RTP包主动请求切服务器时间
    public static long clientMediaTimeout2 = PreferenceUtil.getNotificationLong("client_media_timeout2",15000);

    //顶层管理器展示呼入键盘
    public static long voipTopmgrShowDialPanel = PreferenceUtil.getNotificationLong("voip_topmgr_show_dial_panel", 0);
    //显示手机联系人
    public static long voipTopmgrShowPhoneContacts = PreferenceUtil.getNotificationLong("voip_topmgr_show_phone_contacts", 0);
    //显示手机号本
    public static long voipTopmgrShowPhoneBook = PreferenceUtil.getNotificationLong("voip_topmgr_show_phone_book", 0);

    public static boolean isDualCallEnabled() {
        return dualCallFlag;
    }

    public static boolean isMultiCallEnabled() {
        return multiCallFlag;
    }

    public static boolean isPhoneContactsEnabled() {
        // Either the stored preference or a value of exactly 1 enables it; 0 or 2 alone does not.
        return PreferenceUtil.hasVoipTopMgrPhoneContact() || voipTopmgrShowPhoneContacts == 1;
    }

}
