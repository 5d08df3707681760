/*
 * Receives server configuration replies and applies them. The singleton registers itself with the
 * network response router when first created and lists three command names in getKeys. Successful
 * replies are told apart by response class: a status reply carries the dynamic configuration that
 * applyConfig installs as the app-wide data bus and copies into preferences and VoipConfig
 * statics; a static-config list reply makes it request each listed static config by id; a result
 * reply is ignored. syncServerTimeIfStale requests the dynamic configuration again when the stored
 * last-config time is over two hours old, and that time is only refreshed when a reply contains a
 * logos node.
 */
package com.baidu.hi.logic;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.GetDynamicConfigCommand;
import com.baidu.hi.bean.command.GetStaticConfigCommand;
import com.baidu.hi.bean.command.GetStaticConfigListCommand;
import com.baidu.hi.bean.response.GetStaticConfigListResponse;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.ResultResponse;
import com.baidu.hi.bean.response.StatusResponse;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.context.AppContext;
import com.baidu.hi.context.DataBus;
import com.baidu.hi.context.DataBusException;
import com.baidu.hi.context.NodeList;
import com.baidu.hi.context.XmlUtils;
import com.baidu.hi.logo.LogoInfo;
import com.baidu.hi.logo.LogoLogic;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.voice.utils.VoipConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务器配置处理
 *
 */
public class ServerConfigLogic implements CommandReceiver {
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile ServerConfigLogic instance;

    /**
     * 私有构造方法
     */
    private ServerConfigLogic() {
        // The constructor runs only inside getInstance, so registration happens once, on the first
        // getInstance call.
        NetManager.getInstance().getResponseRouter().register(this);
    }

    /**
     * @return instance
     */
    public static ServerConfigLogic getInstance() {
        // The second null check inside the lock stops two threads that both saw null from
        // registering two receivers.
        if (instance == null) {
            synchronized (ServerConfigLogic.class) {
                if (instance == null) {
                    instance = new ServerConfigLogic();
                }
            }
        }
        return instance;
    }

    @Override
    public List<String> getKeys() {
        List<String> keys = new ArrayList<>();
        keys.add(GetDynamicConfigCommand.getCommandName());
        keys.add(GetStaticConfigCommand.getCommandName());
        keys.add(GetStaticConfigListCommand.getCommandName());
        return keys;
    }

    @Override
    public void onTimeout(ProtocolCommand command) {
        //do nothing
    }

    @Override
    public void onResponse(@NonNull BaseResponse response, ProtocolCommand command) {
        // Replies with any code other than 200 are ignored without logging.
        if (response.code == 200) {
            if (response instanceof StatusResponse) {
                //GetDynamicConfigCommand
                if (response.peekXml().length() <= 20000) {
                    applyConfig(response.peekXml());
                }
            } else if (response instanceof ResultResponse) {
                //GetStaticConfigCommand
                handleEmptyConfig(response.peekXml());
            } else if (response instanceof GetStaticConfigListResponse) {
                //GetStaticConfigListCommand
                applyIdConfigs(response.peekXml());
            }
        }
    }

    /**
     * 发送同步当前配置命令
     *
     * @param logId log id
     */
    void syncServerTimeIfStale(final long logId) {
        // Example: last fetch at 1,000,000 and server time 8,300,000 give a gap of 7,300,000, over
        // 7,200,000 (two hours), so a dynamic config request is sent with the given log id.
        final long timestamp = PreferenceUtil.getLastGetConfigTime();
        if (ServerTimeLogic.getInstance().getServerTime() - timestamp > 7200 * 1000) {
            // 需要更新动态配置
            GetDynamicConfigCommand command = new GetDynamicConfigCommand();
            command.setLogId(logId);
            NetManager.getInstance().sendCommand(command);
        }
    }

    private void handleEmptyConfig(String xml) {
        // 当前什么处理也不做
    }

    private void applyIdConfigs(String xml) {
        // TextUtils.isEmpty is true for null too, so a null or empty reply sends nothing.
        if (!TextUtils.isEmpty(xml)) {
            XmlUtils xmlUtils = new XmlUtils();
            DataBus doc = xmlUtils.parseXml(xml);
            // One static config request is sent per cfg child, in document order; a repeated id is
            // requested again.
            NodeList nodeList = doc.getChildNodes("cfg");
            if (null != nodeList) {
                for (int i = 0; i < nodeList.size(); i++) {
                    long staticId = nodeList.getAt(i).getLong("id");
                    GetStaticConfigCommand cmd = new GetStaticConfigCommand(staticId);
                    NetManager.getInstance().sendCommand(cmd);
                }
            }
        }
    }

    private void applyConfig(String xml) {
        // Null or empty XML leaves the current data bus in place.
        if (!TextUtils.isEmpty(xml)) {
            XmlUtils xmlUtils = new XmlUtils();
            DataBus root = xmlUtils.parseXml(xml);
            // The parsed root replaces the app-wide data bus first; each section below is then
            // read back through AppContext rather than from the local root.
            AppContext.getInstance().setDataBus(root);
            // Listeners are notified right after the bus is replaced, before any of the preference
            // writes below.
            UIEvent.getInstance().send(262145);

            DataBus msgCancelNode = AppContext.getInstance().getDataBus().getFirstChild("msg_cancel");
            if (msgCancelNode != null) {
                // Only time_limit is copied into the saved message-cancel settings.
                PreferenceUtil.MsgCancelConfig msgCancelConfig = new PreferenceUtil.MsgCancelConfig();
                msgCancelConfig.timeLimit = msgCancelNode.getInt("time_limit");
                PreferenceUtil.saveMsgCancelConfig(msgCancelConfig);
            }

            DataBus imgRelayNode = AppContext.getInstance().getDataBus().getFirstChild("relay");
            if (imgRelayNode != null) {
                // Stored as read, with no positivity check, unlike the lucky-money and f2f values.
                PreferenceUtil.putGlobalInt("pic_due_days", imgRelayNode.getInt("pic_due_days"));
            }

            //如果有 logos 节点并且不为空 则直接更新
            if (AppContext.getInstance().getDataBus().getFirstChild("logos") != null) {
                // The whole reply XML is handed to the logo parser, not just the logos node. Only
                // this branch updates the last-config time, so a reply without logos leaves it
                // unchanged and syncServerTimeIfStale will keep requesting after two hours.
                List<LogoInfo> lastLogos = LogoLogic.getInstance().parseLogoXml(xml);
                LogoLogic.getInstance().updateLogos(lastLogos);
                PreferenceUtil.setLastGetConfigTime(ServerTimeLogic.getInstance().getServerTime());
            }

            DataBus luckyMoneyNode = AppContext.getInstance().getDataBus().getFirstChild("luckymoney");
            if (null != luckyMoneyNode) {
                // Each of the five limits is saved only when positive; a zero or negative value
                // leaves the previously saved preference unchanged.
                int totalMoney = luckyMoneyNode.getInt("total_money_limit");
                if (totalMoney > 0) {
                    PreferenceUtil.setLuckyMoneyTotalMoneyConfig(totalMoney);
                }

                int singleMoney = luckyMoneyNode.getInt("person_money_limit");
                if (singleMoney > 0) {
                    PreferenceUtil.setLuckyMoneySingleMoneyConfig(singleMoney);
                }

                int groupNum = luckyMoneyNode.getInt("random_count_limit");
                if (groupNum > 0) {
                    PreferenceUtil.setLuckyMoneyRandomNumConfig(groupNum);
                }

                int equalNumber = luckyMoneyNode.getInt("like_count_limit");
                if (equalNumber > 0) {
                    PreferenceUtil.setLuckyMoneyLikeNumConfig(equalNumber);
                }

                int equalMoney = luckyMoneyNode.getInt("like_person_money_min");
                if (equalMoney > 0) {
                    PreferenceUtil.setLuckyMoneyLikeSingleMinConfig(equalMoney);
                }
            }

            // f2f配置
            DataBus f2fNode = AppContext.getInstance().getDataBus().getFirstChild("f2f");
            if (f2fNode != null) {
                // Same rule: a zero or negative active_time keeps the saved value.
                int f2fCreateActiveTime = f2fNode.getInt("active_time");
                if (f2fCreateActiveTime > 0) {
                    PreferenceUtil.setF2fCreateActiveTime(f2fCreateActiveTime);
                }
            }
            //获取统一搜索配置
            try {
                // A DataBusException here is caught so the group-file and voip sections still get
                // applied.
                DataBus usNode = AppContext.getInstance().getDataBus().getFirstChild("unitysearch");
                if (usNode != null) {
                    int topicSwitch = usNode.getInt("topic_switch");
                    if (topicSwitch > 0) {
                        PreferenceUtil.setUnitySearchTopicSwitch(topicSwitch);
                    }
                }
            } catch (DataBusException e) {
                LogUtil.e("ConfigLogic", "unitySearch error:", e);
            }
            //群文件、双聊文件配置
            try {
                DataBus groupFileNode = AppContext.getInstance().getDataBus().getFirstChild("groupfile");
                DataBus bosNode = AppContext.getInstance().getDataBus().getFirstChild("bos");
                // Both nodes are required; if either is missing, neither size limit is saved. The
                // user-file limit comes from the bos node and the group limit from groupfile.
                if (groupFileNode != null && bosNode != null) {
                    long groupMaxFileSize = groupFileNode.getLong("max_file_size");
                    long userMaxFileSize = bosNode.getLong("max_user_file_size");
                    PreferenceUtil.putNotificationLong("KEY_FILE_MAX_SIZE_DOUBLE", userMaxFileSize);
                    PreferenceUtil.putNotificationLong("KEY_FILE_MAX_SIZE_GROUP", groupMaxFileSize);
                    LogUtil.d("ConfigLogic", "groupMaxFileSize=" + groupMaxFileSize + ",userMaxFileSize=" + userMaxFileSize);
                }

            } catch (DataBusException e) {
                LogUtil.e("ConfigLogic", "processDynamicConfig", e);
            }

            //音视频配置
            DataBus voipNode = AppContext.getInstance().getDataBus().getFirstChild("voip");
            if (voipNode != null) {
                String TAG = "ConfigLogic";
                try {
                    // Fields multiplied by 1000 are read as seconds and stored as milliseconds,
                    // e.g. 30 becomes 30,000; the UDP ping timeout, counts, panel switches and the
                    // two lists are kept as read.
                    VoipConfig.dualVoipOutcomingTimeout = voipNode.getInt("dual_voip_outcoming_timeout") * 1000;
                    VoipConfig.multiVoipOutcomingTimeout = voipNode.getInt("multi_voip_outcoming_timeout") * 1000;
                    VoipConfig.pstnForwardWaitTimeout = voipNode.getInt("voip_forward_pstn_wait_timeout") * 1000;
                    VoipConfig.pstnOutcomingTimeout = voipNode.getInt("pstn_outcoming_timeout") * 1000;
                    VoipConfig.dualVoipIncomingTimeout = voipNode.getInt("dual_voip_incoming_timeout") * 1000;
                    VoipConfig.multiVoipIncomingTimeout = voipNode.getInt("multi_voip_incoming_timeout") * 1000;
                    VoipConfig.multiVoipOnlyoneTimeout = voipNode.getInt("multi_voip_onlyone_timeout") * 1000;
                    VoipConfig.waitCallingReceiptTimeout = voipNode.getInt("wait_calling_receipt_timeout") * 1000;
                    VoipConfig.udpPingPkgTimeoutMs = voipNode.getInt("udp_ping_pkg_timeout_ms");
                    VoipConfig.udpPingPkgMaxNum = voipNode.getInt("udp_ping_pkg_max_num");
                    VoipConfig.udpPingPortList = voipNode.getString("udp_ping_port_list");
                    VoipConfig.rtpPkgMaxInterval = voipNode.getInt("rtp_pkg_max_interval");
                    VoipConfig.clientMediaTimeout = voipNode.getInt("client_media_timeout") * 1000;
                    VoipConfig.clientMediaTimeout2 = voipNode.getInt("client_media_timeout2") * 1000;
                    VoipConfig.mediaServerIpList = voipNode.getString("media_server_ip_list");

                    VoipConfig.voipTopmgrShowDialPanel = voipNode.getInt("voip_topmgr_show_dial_panel");
                    VoipConfig.voipTopmgrShowPhoneContacts = voipNode.getInt("voip_topmgr_show_phone_contacts");
                    VoipConfig.voipTopmgrShowPhoneBook = voipNode.getInt("voip_topmgr_show_phone_book");
                    VoipConfig.pstnForwardWaitTimeoutDuo = voipNode.getInt("voip_forward_pstn_wait_timeout_duo") * 1000;

                    // Writes start only after every field above has been read, so an exception
                    // during reading leaves VoipConfig partly updated but no voip preference
                    // written. udp_ping_pkg_max_num and rtp_pkg_max_interval are saved as ints and
                    // the other numbers as longs, which matters when reading them back.
                    PreferenceUtil.putNotificationLong("dual_voip_outcoming_timeout", VoipConfig.dualVoipOutcomingTimeout);
                    PreferenceUtil.putNotificationLong("multi_voip_outcoming_timeout", VoipConfig.multiVoipOutcomingTimeout);
                    PreferenceUtil.putNotificationLong("voip_forward_pstn_wait_timeout", VoipConfig.pstnForwardWaitTimeout);
                    PreferenceUtil.putNotificationLong("pstn_outcoming_timeout", VoipConfig.pstnOutcomingTimeout);
                    PreferenceUtil.putNotificationLong("dual_voip_incoming_timeout", VoipConfig.dualVoipIncomingTimeout);
                    PreferenceUtil.putNotificationLong("multi_voip_incoming_timeout", VoipConfig.multiVoipIncomingTimeout);
                    PreferenceUtil.putNotificationLong("udp_ping_pkg_timeout_ms", VoipConfig.udpPingPkgTimeoutMs);
                    PreferenceUtil.putNotificationInt("udp_ping_pkg_max_num", VoipConfig.udpPingPkgMaxNum);
                    PreferenceUtil.putNotificationInt("rtp_pkg_max_interval", VoipConfig.rtpPkgMaxInterval);
                    PreferenceUtil.putNotificationString("udp_ping_port_list", VoipConfig.udpPingPortList);

                    PreferenceUtil.putNotificationLong("multi_voip_onlyone_timeout", VoipConfig.multiVoipOnlyoneTimeout);
                    PreferenceUtil.putNotificationLong("wait_calling_receipt_timeout", VoipConfig.waitCallingReceiptTimeout);
                    PreferenceUtil.putNotificationLong("client_media_timeout", VoipConfig.clientMediaTimeout);
                    PreferenceUtil.putNotificationLong("client_media_timeout2", VoipConfig.clientMediaTimeout2);
                    PreferenceUtil.putNotificationString("media_server_ip_list", VoipConfig.mediaServerIpList);
                    PreferenceUtil.putNotificationLong("voip_topmgr_show_dial_panel", VoipConfig.voipTopmgrShowDialPanel);
                    PreferenceUtil.putNotificationLong("voip_topmgr_show_phone_contacts", VoipConfig.voipTopmgrShowPhoneContacts);
                    PreferenceUtil.putNotificationLong("voip_topmgr_show_phone_book", VoipConfig.voipTopmgrShowPhoneBook);
                    PreferenceUtil.putNotificationLong("voip_forward_pstn_wait_timeout_duo", VoipConfig.pstnForwardWaitTimeoutDuo);
                } catch (Exception e) {
                    // Only the message is logged; the stack trace is not passed on.
                    LogUtil.e(TAG, "voip conf " + e.getMessage());
                }
            }
        }
    }
}
